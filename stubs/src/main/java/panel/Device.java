/*
 * Stand-in for the panel platform: the device services: firmware and mounts, WLAN scanner, sound channels, proximity sensor.
 * The firmware's clock is the stand-in clock (CurrentTime), never the machine's; the mounts are the
 * folders net/<share>, usb and sd under the storage root; the WLANs those of the data file; a sound
 * plays for its time on a thread and is not heard.
 */
package panel;

import com.bje.cp.sys.atmel.AtmelHandler;
import com.bje.cp.sys.firmware.FSMount;
import com.bje.cp.sys.firmware.FSMountManager;
import com.bje.cp.sys.firmware.FirmwareHandler;
import com.bje.cp.sys.net.WLAN;
import com.bje.cp.sys.net.WLANScanner;
import com.bje.cp.sys.sound.SoundChannel;
import com.bje.cp.sys.sound.SoundChannelFactory;
import com.bje.cp.sys.utils.CurrentTime;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.osgi.framework.BundleContext;

public class Device implements FirmwareHandler, FSMountManager, WLANScanner, SoundChannelFactory, AtmelHandler {

	static final List CHANNELS = Arrays.asList(new String[] { "master", "system", "communication", "media", "ringtone" });

	private Vector mounts = new Vector();
	private Hashtable channels = new Hashtable();
	private int proximity;

	static void register(BundleContext bc) {
		bc.registerService(new String[] { FirmwareHandler.class.getName(), WLANScanner.class.getName(), SoundChannelFactory.class.getName(),
				AtmelHandler.class.getName() }, new Device(), null);
	}

	public FSMountManager getFSMountManager() {
		return this;
	}

	public Dictionary getCurrentSystemInfo() {
		Runtime rt = Runtime.getRuntime();
		File root = new File(System.getProperty("mbs.storage.root", "storage"));
		Hashtable info = new Hashtable();
		info.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		info.put("java", System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
		info.put("processors", new Integer(rt.availableProcessors()));
		info.put("memory.total", new Long(rt.totalMemory()));
		info.put("memory.free", new Long(rt.freeMemory()));
		info.put("storage.root", root.getAbsolutePath());
		info.put("storage.free", new Long(root.getAbsoluteFile().getParentFile().getUsableSpace()));
		info.put("proximity", new Integer(proximity));
		return info;
	}

	public void adjustSystemTime(int hours, int minutes, int seconds, int day, int month, int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hours, minutes, seconds);
		CurrentTime.getInstance().setSystemTime(c.getTimeInMillis());
		System.out.println("[firmware] system time set to " + c.getTime());
	}

	/** posts com/bje/fwh/update/started and .../finished for an existing file */
	public void updateOSImage(String file) throws Exception {
		File f = new File(file);
		if (!f.isFile()) {
			throw new Exception("OS image not found: " + f.getAbsolutePath());
		}
		System.out.println("[firmware] update OS image " + f.getAbsolutePath() + " (" + f.length() + " bytes)");
		Hashtable props = new Hashtable();
		props.put("file", f.getAbsolutePath());
		Launcher.post("com/bje/fwh/update/started", props);
		Launcher.post("com/bje/fwh/update/finished", props);
	}

	/** asks the host's NTP server over UDP (SNTP) */
	public long getNTPServerTime(String host) throws Exception {
		InetAddress address = InetAddress.getByName(host);
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(3000);
			socket.connect(address, 123);
			byte[] b = new byte[48];
			b[0] = 0x1B; // version 3, client
			socket.send(new DatagramPacket(b, b.length));
			socket.receive(new DatagramPacket(b, b.length));
			long seconds = 0;
			long fraction = 0;
			for (int i = 0; i < 4; i++) {
				seconds = seconds << 8 | b[40 + i] & 0xFF;
				fraction = fraction << 8 | b[44 + i] & 0xFF;
			}
			// the transmit time counts from 1900
			return (seconds - 2208988800L) * 1000 + fraction * 1000 / 0x100000000L;
		} catch (IOException e) {
			throw new Exception("No answer from NTP server " + host + ": " + e);
		} finally {
			socket.close();
		}
	}

	/** a folder under the storage root */
	class Mount implements FSMount {

		private File local;
		private String target;
		private String application;

		Mount(String folder, String target, String application) throws Exception {
			local = new File(System.getProperty("mbs.storage.root", "storage"), folder);
			if (!local.isDirectory() && !local.mkdirs()) {
				throw new Exception("Cannot mount " + target + " at " + local);
			}
			this.target = target;
			this.application = application;
			mounts.addElement(this);
			System.out.println("[mount] " + target + " at " + local + " for " + application);
		}

		public File getLocalPath() {
			return local;
		}

		public String getTargetPath() {
			return target;
		}

		public String getUsingApplication() {
			return application;
		}

		public void unmount() {
			mounts.removeElement(this);
			System.out.println("[mount] " + target + " unmounted from " + local);
		}
	}

	public FSMount[] listFSMounts() {
		return (FSMount[]) mounts.toArray(new FSMount[0]);
	}

	public FSMount mountNetShare(String path, String user, String pass, String usingApplication) throws Exception {
		return new Mount("net/" + new File(path).getName(), path, usingApplication);
	}

	public FSMount mountUSBStorage(String usingApplication) throws Exception {
		return new Mount("usb", "usb", usingApplication);
	}

	public FSMount mountSDCardStorage(String usingApplication) throws Exception {
		return new Mount("sd", "sd", usingApplication);
	}

	public WLAN[] scan() {
		Vector lines = Launcher.data.get("wlan");
		WLAN[] wlans = new WLAN[lines.size()];
		for (int i = 0; i < wlans.length; i++) {
			String[] w = (String[]) lines.elementAt(i);
			wlans[i] = new WLAN(w[0], w[1], w[2]);
		}
		return wlans;
	}

	/** one of the channels master, system, communication, media, ringtone; null for another name */
	public synchronized SoundChannel getChannelInstance(String name) {
		if (!CHANNELS.contains(name)) {
			return null;
		}
		if (channels.get(name) == null) {
			channels.put(name, new Channel(name));
		}
		return (SoundChannel) channels.get(name);
	}

	public void setProximitySensorValue(int percent) {
		proximity = percent;
		System.out.println("[atmel] proximity sensor " + percent + "%");
	}

	static class Channel implements SoundChannel {

		private String name;
		/** the thread of the play, while it plays */
		private Thread player;
		/** from a play until stopPlaying */
		private boolean active;

		Channel(String name) {
			this.name = name;
		}

		public synchronized boolean isPlaying() {
			return player != null;
		}

		public synchronized boolean isActive() {
			return active;
		}

		public synchronized void stopPlaying() {
			active = false;
			if (player != null) {
				player.interrupt();
				player = null;
			}
		}

		/** plays playTime ms, the wav's length -playTime times, or with 0 until stopped */
		public void playSoundFile(final String wav, int playTime, final SoundPlayerCallback callback) {
			long time = playTime;
			if (playTime < 0) {
				try {
					AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(wav));
					time = (long) (-playTime * format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
				} catch (Exception e) {
					System.out.println("[sound " + name + "] cannot read " + wav + ": " + e);
					return;
				}
			}
			final long ms = time;
			synchronized (this) {
				stopPlaying();
				active = true;
				System.out.println("[sound " + name + "] plays " + wav + (ms > 0 ? " for " + ms + " ms" : " until stopped"));
				player = new Thread("sound " + name) {
					public void run() {
						try {
							Thread.sleep(ms > 0 ? ms : Long.MAX_VALUE);
						} catch (InterruptedException e) {
						}
						synchronized (Channel.this) {
							if (player == this) {
								player = null;
							}
						}
						System.out.println("[sound " + name + "] " + wav + " stopped");
						callback.playingStopped();
					}
				};
				player.setDaemon(true);
				player.start();
			}
		}
	}
}
