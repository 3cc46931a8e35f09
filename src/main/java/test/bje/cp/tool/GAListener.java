package test.bje.cp.tool;

import com.bje.cp.sys.dpe.DPFunction;
import com.bje.cp.sys.utils.KnxUtil;
import com.prosyst.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class GAListener  implements EventHandler {

	/**
	 * Maps a DPFunction's address to its EventQueue.
	 */
	private Hashtable svdata = new Hashtable(10, 1.0f);
	/**
	 * Holds the address filter strings; Vector's own lock guards add, remove and the iteration in
	 * handleEvent.
	 */
	private Vector addListeners =  new Vector();
	
	ServiceRegistration sReg;

	public GAListener(BundleContext bc)
	{
		String[] topics = {"com/prosyst/mbs/services/knx/layerData/FrameEvent"};
		Hashtable props = new Hashtable(2);
		props.put(EventConstants.EVENT_TOPIC, topics);
		
		sReg = bc.registerService(EventHandler.class.getName(), this, props);
		
	}// end constructor GAListener()

	public void reset()
	{
		svdata.clear();
	}//end reset()

	public void destroy()
	{
		addListeners.removeAllElements();
		sReg.unregister();
		svdata.clear();
	}//end destroy()

	/**
	 * Duplicates are detected by String equality and rejected with a message.
	 */
	public synchronized void addGAListener(PrintStream writer, String func)
	{
		if (addListeners.contains(func))
		{
			writer.println("already listening for " + func);
			return;
		}//end if

		addListeners.add(func);
		writer.println("start listening for " + func);
	}//end addGAListener()

	public synchronized void removeGAListener(PrintStream writer, String func)
	{
		boolean removed = addListeners.remove(func);

		if (removed)
			writer.println("stop listening for " + func);
		else
			writer.println("GA " + func + " is not being listened for");
	}//end removeGAListener()

	
	/**
	 * Keyed by address, so a second function with an address already watched is refused.
	 */
	public synchronized void addGAListener(PrintStream writer, DPFunction func)
	{
		if (svdata.get(func.getAddress()) != null)
		{
			writer.println("already watching for " + getGATypeId(func));
			return;
		}//end if
		
		EventQueue q = new EventQueue(func);
		
		svdata.put(func.getAddress(), q);
		writer.println("start watching for " + getGATypeId(func));
	}//end addGAListener()
	
	public synchronized void removeGAListener(PrintStream writer, DPFunction func)
	{
		// Prints the stop message even if the address was not watched.
		svdata.remove(func.getAddress());
		writer.println("stop watching for " + getGATypeId(func));
	}//end removeGAListener()

	public void showStateVarHistory(PrintStream writer, DPFunction func)
	{
		EventQueue q = (EventQueue)svdata.get(func.getAddress());
		
		if (q == null)
		{
			writer.println("GA " + func.getAddress() + " is not being watched");
			return;
		}//end if
		
		// Holding the queue's monitor keeps addEvent, which synchronizes on the queue, from
		// changing it while initReading and nextEvent walk the shared read position.
		synchronized (q)
		{
			writer.println(getGATypeId(func) + " total events: " + q.size());
			String nextEvent;
			
			q.initReading();
			while((nextEvent = q.nextEvent()) != null)
				writer.println(nextEvent);
			
		}//end synchronized block
	}//end showStateVarHistory()

	private String getGATypeId(DPFunction func)
	{
		return "GA: " + func.getAddress() + " [" + getGADatatype(func) + "], (" + func.getName() + ")";
	}//end getGATypeId()
	
	public String getGADatatype(DPFunction func)
	{
		// Codes 1 to 16 get labels; any other code keeps the "<unknown:n>" text.
		String datatype = "<unknown:" + func.getDataType() + ">";
		
		switch(func.getDataType())
		{
		case 1: datatype = "1 - bit1"; break;
		case 2: datatype = "2 - bit2"; break;
		case 3: datatype = "3 - bit4"; break;
		case 4: datatype = "4 - 1byte signed"; break;
		case 5: datatype = "5 - 1byte unsigned"; break;

		case 6: datatype = "6 - 1byte scene"; break;

		case 7: datatype = "7 - 2byte signed"; break;
		case 8: datatype = "8 - 2byte unsigned"; break;
		case 9: datatype = "9 - 2byte float"; break;
		case 10: datatype = "10 - 4byte signed"; break;
		case 11: datatype = "11 - 4byte unsigned"; break;
		case 12: datatype = "12 - 4byte float"; break;

		case 13: datatype = "13 - text"; break;
		case 14: datatype = "14 - time"; break;
		case 15: datatype = "15 - date"; break;
		case 16: datatype = "16 - language"; break;
		
		}//end switch

		return datatype;
	}//end getGADatatype()
	
	static String getTimeStampValue(String deviceID, byte[] raw, Object value)
	{
		// The date is the time the line is formatted, taken from the current clock.
		return  deviceID + ", " +
			"bytes=" + ConfigTool.toHex(raw) + ", " +
			"value=" + value + ", " +
			"date=" + new Date().toString();
	}//end getTimeStampValue()

	public void handleEvent(Event event)
	{
	    Object _frame = event.getProperty("frame");
	    Object sender = event.getProperty("com.bje.cp.sys.dpe.Sender");
	    
	    // Frames whose Sender property is this object are skipped.
	    if (sender == this)
		return;//do not notify for local sent values
	    
	    L_Data_cEMI frame = null;
			
	    if (_frame instanceof L_Data_cEMI)
	    {
			frame = (L_Data_cEMI)_frame;

			// Frames whose APCI is not one of these three values are ignored.
			if (frame.getAPCI() != 0x40 &&
			    frame.getAPCI() != 0x80 &&
			    frame.getAPCI() != 0x00)
			    return;
			
			int address = frame.getDestination();
			
			// When getFrameLength is 1 or less, the getDataShort value is masked to its low 8 bits
			// and becomes a one-byte array.
			byte[] data = (frame.getFrameLength() > 1 ? frame.getDataLong() : new byte[] { (byte)(frame.getDataShort() & 0xff) });
			
			String strAddress = KnxUtil.toString(address); //16-bit GA
			
			EventQueue q = (EventQueue)svdata.get("knx://" + strAddress);
			
			if (q != null)
			    q.addEvent(data);

			// Holds the Vector's lock, which its add and remove take too, while iterating.
			synchronized (addListeners)
			{
				for (int i=0; i < addListeners.size(); i++)
				{
					String listenAdd = (String)addListeners.elementAt(i);
		
					// A frame matching two filters prints two lines, one for each filter.
					if (ConfigTool.acceptGAFilter(listenAdd, strAddress))
					{//try to get variable name
						DPFunction func = ConfigTool.getFunction(strAddress);

						if (func != null)
						{
							func.setRaw(data);

							String eventText = getTimeStampValue(getGATypeId(func), data, func.getCurrentValue());
							System.out.println(eventText);
						}//end if
					}//end if
				}//end for
			}//end synchronized block
	    }//end if
	    
	}//end handleEvent()

	/**
	 * Ring buffer of up to 20 formatted lines. index is the next slot to write: entries are
	 * appended until there are 20, then overwritten at index, which wraps to 0.
	 */
	public class EventQueue
	{
		public static final int NUM_OF_EVENTS_TO_KEEP = 20;

		private Vector events;
		private int index=0;
		
		private int readIndex=0;
		private final DPFunction func;
		
		public EventQueue(DPFunction func)
		{
			this.func = func;
			events = new Vector(NUM_OF_EVENTS_TO_KEEP);
		}//end constructor EventQueue()
		
		public synchronized void addEvent(byte[] value)
		{
			// The raw bytes are decoded through the function, and the line is also printed.
			func.setRaw(value);
			String eventText = getTimeStampValue(getGATypeId(func), value, func.getCurrentValue());
			
			if (events.size() < NUM_OF_EVENTS_TO_KEEP)
			    events.addElement(eventText);
			else
			    events.setElementAt(eventText, index);

			System.out.println(eventText);

			next();
		}//end addEvent()
		
		private void next()
		{
			index++;
			
			index = (index >= NUM_OF_EVENTS_TO_KEEP ? 0 : index);
		}//end next()

		public int size()
		{
			return events.size();
		}//end size()

		public void initReading()
		{
			// When the buffer is full, index points at the oldest entry. When it is not full,
			// index equals size, so reading restarts at 0. When it is empty, the value 20 marks
			// the end. Example: after 22 events, index is 2, and slots 2 through 19 are read, then
			// 0 and 1.
			readIndex = index;
			
			int size = events.size();
			if (size > 0)
			{
				if (readIndex >= size)
					readIndex = 0;//start from index=0
			}
			else
				readIndex = NUM_OF_EVENTS_TO_KEEP;
		}//end initReading()
		
		public String nextEvent()
		{
			if (readIndex == NUM_OF_EVENTS_TO_KEEP || events.size() == 0)
				return null;
			
			if (readIndex >= events.size())
				return null;
			
			String answer= (String)events.elementAt(readIndex);
			
			readIndex++;
			
			readIndex = (readIndex >= NUM_OF_EVENTS_TO_KEEP ? 0 : readIndex);
			
			// Coming back round to the write slot ends the walk; with 5 entries, reading slot 4
			// moves readIndex to 5, which equals index.
			if (readIndex == index) // flag, that we reached the end
				readIndex = NUM_OF_EVENTS_TO_KEEP;
			
			return answer;
		}//end nextEvent()
		
	}//end class EventQueue
}//end class
