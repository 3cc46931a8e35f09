package test.bje.cp.tool;

import java.io.PrintStream;
import java.util.List;

/**
 * Sends a list of KNX commands in its own thread, waiting between them
 * according to their timestamps.
 */
public class KNXSenderThread implements Runnable {

    private Thread thr = null;

    private List commands = null;;

    private PrintStream out = null;
    
    private long timeout;

    private volatile boolean running = false;

    private Object sync = new Object();
    
    private ConfigTool tool = null;

    /**
     * Provide list of commands to play. Each command is a String array containing knx address, knx value and timestamp.
     * Note this tool is not responsible for any cleanup so if you stop thread before it finished
     * DO NOT reuse the commands.
     * @param commands
     * @param out
     */
    public KNXSenderThread(ConfigTool tool, List commands, PrintStream out, long timeout) {
            this.tool = tool;
            this.commands = commands;
            this.out = out;
            this.timeout = timeout;          
    }

    public void startRunning() {
            if (running) {
                // already running!
                return;
            }
            thr = new Thread(this, "KNXSenderThread");
            // running is set before start() so a second startRunning() call returns without
            // creating another thread.
            running = true;
            thr.start();
    }

    public void stopRunning() {
            if (!running)
                return;
            // The flag is cleared before notifying so the woken thread sees it false and breaks
            // out without sending.
            running = false;
            synchronized (sync) {
                    sync.notifyAll();
            }
    }


    public boolean isRunning() {
            return this.running;
    }


    public void run() {
            int size = this.commands.size();
            System.out.println("Start playing. Size: " + size + " default timeout: " + timeout);
            long prevTimestamp = -99, deltaInMilli = 0;
            int counter = 0;
            while (running && this.commands.size() > 0) {
                    String [] knxMessage = null;
                    try {
                        counter++;
                        // Each command is consumed by removal, so the caller's list shrinks as
                        // playback goes on and is empty once every command has been handled.
                        knxMessage = (String []) this.commands.remove(0);
                        long timestamp = Long.parseLong(knxMessage[2]);
                        deltaInMilli = 0;
                        // -99 marks "nothing sent yet", so the first command is sent at once. A
                        // real previous timestamp of -99 would also be taken as unset.
                        if (prevTimestamp != -99) {
                            // previous timestamp was set
                            if (timestamp >= 0 && prevTimestamp >= 0) {
                                // normal scenario
                                // calculate how long to wait in milliseconds
                                deltaInMilli = (timestamp - prevTimestamp);
                            }
                            else {
                                // negative timestamp, or no real one before: wait the default timeout
                                deltaInMilli = this.timeout;
                            }
                        }
                        else {
                            // first iteration now we want to send immediately so leave deltaMilli alone (0millis) and execute kick it off.
                        }
                        // Delays under a second print in milliseconds, longer ones in whole
                        // seconds, e.g. 2500 prints "2sec".
                        System.out.println(" [" + counter + "/" + size +"] wait: " +  (deltaInMilli < 1000 ? ""+deltaInMilli : "" + (deltaInMilli/1000) + "sec"));
                        if (deltaInMilli > 0) {
                                synchronized (sync) {
                                        // Waiting on sync rather than sleeping lets stopRunning()
                                        // wake this thread at once through notifyAll().
                                        sync.wait(deltaInMilli);
                                }
                        }
                        // Checked after the wait so that a stop during the delay skips sending
                        // this command.
                        if (running) {
                                // send it out
                                sendKNXMessage(knxMessage[0], knxMessage[1]);
                                // prevTimestamp advances only after a send, so a negative
                                // timestamp keeps the last real one as the base for the next
                                // delta; a negative first one only marks that a command was sent.
                                if (timestamp >= 0 || prevTimestamp == -99) prevTimestamp = timestamp;
                        }
                        else {
                            // running was true before processing a command then it was stopped, 
                            // break out now, after processing (i.e. logging) the latest command.
                            break;
                        }                                
                    }catch (Exception e) {
                            // knxMessage is null if the remove or cast threw, and this line then
                            // throws a NullPointerException out of run().
                            out.println("Error sending address: " + knxMessage[0] + " value: " + knxMessage[1] + " Message: " + e.getMessage());
                    }
            }
            this.out.println(this.thr.getName() + " finished");
            // Cleared at the end so isRunning() reports false once the list is empty, not only
            // after stopRunning().
            running = false;
    }

    private void sendKNXMessage(String address, String value) {
        boolean success = false;
        try {
            success = this.tool.sendKNXMessage(address, value);
            if (!success) {
                System.out.println("Error: failed sending " + address + "=" + value);                
            }
        } catch (Exception e) {
            System.out.println("Error: failed sending " + address + "=" + value + ". Reason: " + e.getMessage());
        }        
    }

}
