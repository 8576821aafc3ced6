/*
 * Starts the terminal application and keeps it supervised. It reads the environment from the first
 * argument, rotates the log in production and starts watchdog, broadcast and once-per-second
 * threads. It starts one TerminalThread for each door whose firmware configuration file allows
 * one, and registers each thread in a shared heartbeat table. The constructor then never returns
 * normally: it wakes every deadThreadDuration to check that table and reboots the host when a
 * thread has gone silent. Static state such as devices, error level, the ntp flag and the
 * environment is shared through static accessors. The class also implements ICommunication with
 * methods that store nothing, so it can be handed to HardwareComponentService; among those, only
 * log produces output.
 */
package at.clockwork

import at.clockwork.communication.device.Device
import at.clockwork.communication.door.DoorStateEvent
import at.clockwork.communication.terminal.Identification
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.TerminalBalanceData
import at.clockwork.communication.terminal.TerminalCommand
import at.clockwork.communication.terminal.TerminalCommunication
import at.clockwork.communication.terminal.TerminalData
import at.clockwork.communication.terminal.TerminalPersonData
import at.clockwork.communication.terminal.hardwareComponent.Antenna
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.terminal.phg.service.TerminalPhgService
import at.clockwork.communication.terminal.process.TerminalCommunicationProcess
import at.clockwork.communication.thread.ICommunication
import at.clockwork.domain.General
import at.clockwork.domain.service.HardwareComponentService
import at.clockwork.terminal.util.network.NetworkRequestClient
import at.clockwork.thread.EverySecond
import at.clockwork.thread.TerminalThread
import at.clockwork.thread.Watchdog
import at.clockwork.utility.Command
import at.clockwork.utility.Log
import at.clockwork.utility.ToolsService

/**
 * Main-class for starting ClockworkTerminal-threads, this class makes it possible to start and run
 * multiple terminal-threads
 * 
 */
class ClockworkTerminalRunner implements ICommunication {
	// Static variables
	
	static int MAX_ZIP_FILES = 10
	
	/**
	 * Written to the log just before the terminal threads are started.
	 */
	static String version = "1.24"
	
	/**
	 * Shared device registry; setDevices and addDevice replace the reference rather than mutate
	 * it, so a list obtained earlier from getDevices keeps showing the old contents.
	 */
	private static List<Device> devices = Collections.synchronizedList(new ArrayList<Device>())

	/**
	 * 1 * 60 * 1000 = 60000 ms.
	 */
	static long resetAntipassbackOlderThan = 1 * 60 * 1000	//1 min
	
	/**
	 * Serves both as the pause between heartbeat checks and as the longest silence allowed: 2 * 60
	 * * 1000 = 120000 ms.
	 */
	static long deadThreadDuration = 2 * 60 * 1000	// 2 minutes
	/**
	 * Length in seconds of the start-up countdown run in production before the rest of start-up
	 * continues.
	 */
	static int secondsBeforeActivatingWatchdog = 10
	
	/**
	 * Read from /var/lib/clockwork/errorLevel at start-up outside the PC environment; stays 0 when
	 * that file is absent.
	 */
	private static int errorLevel = 0
	/**
	 * Minimum and maximum start inverted, with the minimum (999) above the maximum (0).
	 */
	private static int minTemperature = 999
	private static int maxTemperature = 0
	/**
	 * Set when /var/lib/clockwork/ntp exists; while true, setDateFromRTC and setDate return at
	 * once and leave the system clock alone.
	 */
	private static boolean ntp = false
	
	/**
	 * Minutes after midnight: 3 * 60 + 30 = 210, the value getRebootTime returns.
	 */
	static int REBOOT_TIME_IN_MINUTES = 3 * 60 + 30   // 3:30 AM
	
	/**
	 * 30 * 1000 = 30000 ms.
	 */
	static long KEEP_ALIVE_TIMEOUT = 30 * 1000
	
	/**
	 * Selected from the first program argument; the argument parsing only ever yields the first
	 * three constants.
	 */
	static final int ENVIRONMENT_PRODUCTION = 1
	static final int ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG = 2
	static final int ENVIRONMENT_PC = 3
	static final int ENVIRONMENT_RASPBERRY_WITHOUT_HARDWARE = 4
	
	/**
	 * One map per started terminal thread with keys id, name and lastHeartbeatTime in epoch
	 * milliseconds, where 0 means no heartbeat yet.
	 */
	static List<Map> heartbeatThreads = []
	static List<TerminalThread> terminalThreads = []
	
	static BufferedWriter watchdog
	
	/**
	 * Stays production when the program gets no argument.
	 */
	static int environment = ENVIRONMENT_PRODUCTION
	
	public ClockworkTerminalRunner(String... args) {
		TerminalThread terminalThread
		
		try {
			//-----------------------------
			// get environment
			//-----------------------------
			if (args.size() > 0) {
				// Matching ignores case, and any word not listed falls back to production.
				switch (args[0].toUpperCase()) {
					case "PRODUCTION":
						environment = ENVIRONMENT_PRODUCTION
						break
					case "PRODUCTION_WITHOUT_WATCHDOG":
						environment = ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG
						break
					case "PC":
						environment = ENVIRONMENT_PC
						break
					default:
						environment = ENVIRONMENT_PRODUCTION
						break
				}
			}
			
			//-----------------------------
			// 1) only for Raspberry
			// archive log
			//-----------------------------
			if (environment == ENVIRONMENT_PRODUCTION) {
				try {
					File file = new File("/var/log/cwterminal")
					// Rotation starts only once the live log exceeds 1000000 bytes; length() of a
					// missing file is 0, so nothing is rotated then.
					if (file.length() > 1000000) {
						// The highest-numbered archive is removed first so its name is free for
						// the shift below.
						file = new File("/var/log/cwterminal.${MAX_ZIP_FILES}.zip")
						if (file.exists()) {file.delete()}
						
						// Shifts archives upward from the top: with 10, .9 becomes .10, then .8
						// becomes .9, down to .1 becoming .2, so no rename lands on a file that
						// hasn't moved yet.
						while (MAX_ZIP_FILES > 1) {
							file = new File("/var/log/cwterminal.${MAX_ZIP_FILES-1}.zip")
							if (file.exists()) {file.renameTo("/var/log/cwterminal.${MAX_ZIP_FILES}.zip")}
							MAX_ZIP_FILES--
						}
						
						// The live log is renamed and zipped into the .1 slot freed by the shift.
						file = new File("/var/log/cwterminal")
						if (file.exists()) {
							file.renameTo("/var/log/cwterminal.log")
							
							ToolsService.zipFile("/var/log/cwterminal.log", "/var/log/cwterminal.1.zip", true)
						}
						
						Thread.sleep(1000)
					}
				} catch (exception) {
					// A rotation failure is logged and start-up carries on.
					printToFile("error in zipping file ...")
					printToFile(exception.getStackTrace().toString())
				}
				
				printToFile("waiting for ${secondsBeforeActivatingWatchdog} seconds ...")
				// The range is inclusive, so the default of 10 gives ten log lines and about ten
				// seconds.
				for (Integer i in 1 .. secondsBeforeActivatingWatchdog) {
					printToFile("${i} / ${secondsBeforeActivatingWatchdog}")
					Thread.sleep(1000)
				}
				printToFile("go on ...")
			}
			
			//-----------------------------
			// 2) server for requests like a bcm reader
			//-----------------------------
			int port = 8000
			// The broadcast thread runs only in plain production.
			if (environment == ENVIRONMENT_PRODUCTION) {
				def networkRequestClient = new NetworkRequestClient()
				networkRequestClient.startBroadcastThread()
			}
			
			//-----------------------------
			//****** info ******
			// persists data in dir /var/lib/clockwork/
			//-----------------------------
			/*
			 * 3.a we check in the /var/lib/clockwork if the file ntp (an empty file) is placed there
			*/
			File file = new File("/var/lib/clockwork/ntp")
			// Only the marker's existence matters; its contents are never read.
			if(file.exists()){
				setNtp(true)
			}
			 
			//-----------------------------
			// 3.c enable watchdog for raspberry
			//-----------------------------
			new Watchdog().start()
			
			//-----------------------------
			// 4) switch date to RTC
			//-----------------------------
			switch (environment) {
				// Both production modes load the system clock from the RTC; PC skips it, and the
				// ntp flag also suppresses it inside setDateFromRTC.
				case ENVIRONMENT_PRODUCTION:
				case ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG:
					setDateFromRTC()
					break
			}
			Thread.sleep(1000)
			
			//-----------------------------
			// 5) Start Terminal-Threads
			//-----------------------------
			printToFile("Version: ${version}")
			
			new Command("whoami").execute()
			new Command("id").execute()
			
			// list of devices
			setDevices([])
			
			// On PC the error level isn't read and stays 0.
			if (environment != ENVIRONMENT_PC) {
				// read errorLevel from config file
				file = new File("/var/lib/clockwork/errorLevel")
				if (file.exists()) {
					// Each line overwrites the value from the line before, so the last line of the
					// file wins.
					file.eachLine {
						setErrorLevel(ToolsService.stringToInteger(it))
					}
				}

				printToFile("Main.errorLevel=" + getErrorLevel())
			}
			
			// start thread(s) for door(s)
			Integer firmwareConfiguration = 0
			// Counters 0 and 1 are the two door slots, each with its own configuration file
			// suffix.
			for (Integer counter in 0..1) {
				// firmwareConfiguration is read from a separate file per door
				if (environment == ENVIRONMENT_PC) {
					file = new File("/home/user/nextCloudClockwork/Development/config/clockworkTerminal/firmwareConfiguration-${counter}")
				} else {
					file = new File("/var/lib/clockwork/firmwareConfiguration-${counter}")
				}
				
				// firmwareConfiguration is declared outside the loop, so when door 1's file is
				// missing, door 0's value is reused; it stays 0 only if neither file exists.
				if(file.exists()){
					file.eachLine { String line ->
						firmwareConfiguration = ToolsService.stringToInteger(line)
					}
				}
				
				boolean bCreateThread = false
				
				// Values in the first group allow a thread only for door 0, values in the second
				// allow one for each door, and any other value starts none. Example: 4 in both
				// files gives two threads, 3 gives one for door 0, 30 gives none.
				switch (firmwareConfiguration) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 17:
					case 18:
					case 19:
					case 20:
					case 22:
					case 23:
					case 25:
					case 26:
					case 27:
					case 96:
					case 97:
					case 98:
					case 99:
						bCreateThread = counter==0 ? true : false
						break
					case 4:
					case 16:
					case 21:
					case 24:
						bCreateThread = true
						break
				}
				
				if (bCreateThread) {
					// The thread is started before its heartbeat entry exists, and that entry
					// begins at 0.
					terminalThread = new TerminalThread(counter,firmwareConfiguration)
					terminalThread.start()
					// += builds a new list and reassigns the static field.
					terminalThreads += terminalThread
					
					//add to HeartBeatThreads
					addToHeartbeatThreads(terminalThread)
					
					// hostname of the application server
					if (environment == ENVIRONMENT_PC) {
						file = new File("/home/user/nextCloudClockwork/Development/config/clockworkTerminal/applicationServer")
					} else {
						file = new File("/var/lib/clockwork/applicationServer")
					}
					
					// Each non-empty line sets the hostname, so the last one wins; without the
					// file the hostname held by General is kept, and a null General skips the
					// call.
					if (file.exists()) {
						file.eachLine {
							if (it != null && it.size() > 0) {
								printToFile("Main.hostname-1=${it}")
								terminalThread.getGeneral()?.setHostname(it)
							}
						}
					}
					printToFile("TerminalThread ${counter}: Main.hostname=${terminalThread.getGeneral()?.getHostname()}")
				}
			}

			// start HardwareComponents
			switch (environment) {
				// All four environment constants are listed, so hardware components start in every
				// environment, with this runner passed as the ICommunication.
				case ENVIRONMENT_PC:
				case ENVIRONMENT_PRODUCTION:
				case ENVIRONMENT_PRODUCTION_WITHOUT_WATCHDOG:
				case ENVIRONMENT_RASPBERRY_WITHOUT_HARDWARE:
					HardwareComponentService.startHardwareComponents(this)
					break
			}
						
			// TODO: muss das nicht auch fuer andere Thread(s) gemacht werden ?
			addEveryMinuteActionToEveryTerminalThread()
			
			// Started only after every terminal thread has its every-minute action queued.
			new EverySecond().start()
			
			
			// Tests the value left by the last loop pass, which is door 1's value or the one
			// carried over from door 0.
			if (	firmwareConfiguration == 5 ||
				firmwareConfiguration == 8 ||
				firmwareConfiguration == 9 ||
				firmwareConfiguration == 10 ||
				firmwareConfiguration == 11 ||
				firmwareConfiguration == 13 ||
				firmwareConfiguration == 14 ||
				firmwareConfiguration == 15 ||
				firmwareConfiguration == 16 ||
				firmwareConfiguration == 17 ||
				firmwareConfiguration == 20 ||
				firmwareConfiguration == 21 ||
				firmwareConfiguration == 25 ||
				firmwareConfiguration == 99) {
				// Up to three script files, each sent in this order when present.
				file = new File("/var/lib/clockwork/phg")
				if (file.exists()) {
					initializePhg(file)
				}
				
				file = new File("/var/lib/clockwork/phg.1")
				if (file.exists()) {
					initializePhg(file)
				}
				
				file = new File("/var/lib/clockwork/phg.2")
				if (file.exists()) {
					initializePhg(file)
				}
			}
			
			// Keeps the constructor, and with it main, from returning; the first check comes one
			// full deadThreadDuration after this point.
			while(true) {
				Thread.sleep(deadThreadDuration)
				checkHeartbeatThreads()
			}
		} catch (Exception ex) {
			// Any exception from a start-up step ends here, and the heartbeat loop stops with it.
			printToFile("Exception: getMessage():${ex.getMessage()}")
			printToFile("Exception: getStackTrace():${ex.getStackTrace()}")
		}
	}
	
	/**
	 * The whole application runs inside the constructor.
	 */
	public static void main(String... args) {
		new ClockworkTerminalRunner(args)
	}
	
	/**
	 * Each line of the file is one script, sent to every antenna terminal of every started
	 * terminal thread through a new TerminalPhgService per send; only the properties of the result
	 * are logged. The one-second sleep happens once, before the first line.
	 */
	public static void initializePhg(File file) {
		sleep(1000)
		file.eachLine { String myScript ->
			for (TerminalThread itTerminalThread in getTerminalThreads()) {
				printToFile("-----------")
				printToFile("phgAntenne: ${itTerminalThread}")
				
				for (Terminal terminal in itTerminalThread.getAllAntennaTerminals()) {
					printToFile("phgTerminal=${terminal} ${terminal?.properties}")
	
					TerminalPhgService terminalService = new TerminalPhgService()
					TerminalCommunicationProcess communicationProcess = terminalService.sendCommand(terminal, new TerminalCommand(), myScript)
					printToFile("communicationProcess=${communicationProcess?.properties}")
					printToFile("-----------")
				}
			}
		}
	}
	
	public static void addToHeartbeatThreads(TerminalThread thread){
		// lastHeartbeatTime stays 0 until the thread calls heartbeat, and 0 is older than any
		// cutoff, so a thread that hasn't called it by the first check triggers a reboot.
		LinkedHashMap map = [id: thread.getId(),name: thread.getName(),lastHeartbeatTime:0]
		heartbeatThreads += map
	}
	
	public static void heartbeat(TerminalThread thread){
		// Looked up by thread id; a thread that was never registered is ignored.
		Map heartbeatMap = heartbeatThreads.find {it.get("id") == thread.getId() }
		if(heartbeatMap != null){
			heartbeatMap.lastHeartbeatTime = new Date().getTime()
		}
	}
	
	/**
	 * Called after the system clock changes, so that no entry's age is measured across the jump.
	 */
	public static void setEveryHeartbeatThread(long time){
		heartbeatThreads.each { it.lastHeartbeatTime = time }
	}
	
	public static void checkHeartbeatThreads(){
		// Example: at now = 1000000 ms the cutoff is 880000 ms; an entry last seen at 879999
		// counts as dead, one at 880000 does not.
		Long conditionTime = new Date().getTime() - deadThreadDuration
		
		// find returns only the first stale entry, and one is enough to trigger a reboot.
		Map deadThread = heartbeatThreads.find {(long) it.get("lastHeartbeatTime") < conditionTime}

		if(deadThread){			
			printToFile("no answer from ${deadThread.get('name')} / last heartbeat=${new Date((long) deadThread.get('lastHeartbeatTime')).format('yyyy-MM-dd HH:mm:ss.SSS')} -> reboot (dead thread)")
			
			// On PC a dead thread is only logged.
			if (environment != ENVIRONMENT_PC) {
				new Command("sudo reboot").execute()
			}
		}
	}
	
	/**
	 * Queues ACTION_EVERY_MINUTE through addToActions with a named-argument map.
	 */
	public static void addEveryMinuteActionToEveryTerminalThread(){
		terminalThreads.each { TerminalThread terminalThread ->
			terminalThread.addToActions action: TerminalThread.ACTION_EVERY_MINUTE
		}
	}
	
	public static void setDateFromRTC() {
		if(isNtp()){
			return
		}
		
		def command
		
		// date runs before and after the change, with Watchdog.setWatchdog called between the
		// shell steps.
		command = new Command("date")
		command.execute()
		Watchdog.setWatchdog()
		
		if (environment != ENVIRONMENT_PC) {
			command = new Command("sudo hwclock -s")
			command.execute()
		}
		
		Watchdog.setWatchdog()
		// Heartbeats are reset and device actions re-initialised only after the clock has been
		// set.
		setEveryHeartbeatThread(new Date().getTime())
		initNextActions()
		
		command = new Command("date")
		command.execute()
	}
	
	/**
	 * Changes system date
	 *
	 * @param date = new date
	 */
	public static void setDate(Date date) {
		if(isNtp()){
			return
		}
		def command
		
		command = new Command("date")
		command.execute()
		Watchdog.setWatchdog()
		
		if (environment != ENVIRONMENT_PC) {
			// Date and time are set by two sudo date calls (yyyyMMdd, then HH:mm:ss), and hwclock
			// --systohc then copies the system clock into the RTC, which setDateFromRTC reads back
			// on the next start.
			command = new Command("sudo date +%Y%m%d -s ${date.format('yyyyMMdd')}")
			command.execute()
		}
		
		Watchdog.setWatchdog()
		
		if (environment != ENVIRONMENT_PC) {
			command = new Command("sudo date +%T -s ${date.format('HH:mm:ss')}")
			command.execute()
		}
		
		Watchdog.setWatchdog()
		if (environment != ENVIRONMENT_PC) {
			command = new Command("sudo hwclock --systohc")
			command.execute()
		}
		
		Watchdog.setWatchdog()
		setEveryHeartbeatThread(new Date().getTime())
		initNextActions()
		
		command = new Command("date")
		command.execute()
	}
	
	public static void initNextActions(){
		// Iterates whichever list devices refers to at call time.
		devices.each { Device device -> device.initNextActions() }
	}

	public static List<Device> getDevices(){
		return devices
	}

	public static void setDevices(List pDevices){
		// The lock is taken on the incoming list, not on the list being replaced.
		synchronized (pDevices) {
			devices = pDevices
		}
	}
	
	public static boolean addDevice(Device device){
		// Matching uses Groovy == (equals); a matching device gets the new terminals appended
		// instead of being stored twice, and both paths return true.
		Device d = devices.find {it == device}
		if (d) {
			d.setTerminals(d.getTerminals() + device.getTerminals())
			return true
		}
	
		synchronized (devices) {
			// List plus builds a new list, and the reference is swapped while holding the old
			// list's lock.
			devices = devices + device
		}
		
		return true
	}
	
	public static Device getDevice(Map deviceProperties){
		// Returns null whatever properties are passed.
		return null
	}
	
	public static int getErrorLevel() {
		return errorLevel
	}
	
	public static void setErrorLevel(int pErrorLevel) {
		errorLevel = pErrorLevel
	}
	
	public static int getMinTemperature() {
		return minTemperature
	}
	
	public static void setMinTemperature(int pMinTemperature) {
		minTemperature = pMinTemperature
	}
	
	public static int getMaxTemperature() {
		return maxTemperature
	}
	
	public static void setMaxTemperature(int pMaxTemperature) {
		maxTemperature = pMaxTemperature
	}
	
	public static boolean isNtp() {
		return ntp
	}
	
	public static void setNtp(boolean pNtp) {
		ntp = pNtp
	}
	
	/**
	 * Print String and timestamp to the stdout
	 * @param output - String
	 */
	public static void printToStdout(String output) {
		// Each line gets a millisecond timestamp prefix.
		Log.printToStdout("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ${output}")
	}
	
	/**
	 * @return reboot time in minutes
	 */
	public static int getRebootTime(){
		return REBOOT_TIME_IN_MINUTES
	}
	
	/**
	 * Force print string and timestamp to the cwterminal log file
	 * @param output - String
	 */
	public static void printToFile(String output) {
		// On PC the line goes to a development file and is echoed to the console; elsewhere it
		// goes to /var/log/cwterminal, the file rotated at start-up.
		if (environment == ENVIRONMENT_PC) {
			Log.printToFile("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ${output}", "/home/user/nextCloudClockwork/Development/config/clockworkTerminal/cwterminal")
			println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ${output}")
		} else {
			Log.printToFile("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ${output}", "/var/log/cwterminal")
		}
	}

	/**
	 * The ICommunication methods from here on keep nothing: lookups return null, boolean
	 * operations return false, and the no-argument heartbeat does nothing.
	 */
	@Override
	public byte[] getLastBookingInformation(long terminalId) {
		return null
	}

	@Override
	public List<TerminalCommunication> getTerminalCommunicationList(long terminalId) {
		return null
	}
	
	@Override
	public List<TerminalCommunication> getTerminalCommunicationListImmediate(long terminalId) {
		return null
	}
	
	/**
	 * Separate from the static heartbeat(TerminalThread); it updates no heartbeat entry.
	 */
	@Override
	public void heartbeat() {
	}

	@Override
	public boolean isUpdateableImmediate(long deviceId) {
		return false
	}

	@Override
	public void log(Map map) {
		// On PC this writes to a different file than printToFile's PC path; elsewhere it goes
		// through printToFile. A null map logs the text null because of the safe navigation.
		if (environment == ENVIRONMENT_PC) {
			Log.printToFile("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ${map?.get('information')}", "/home/user/tmp/cwterminal")
			println("${new Date().format('yyyy-MM-dd HH:mm:ss.SSS')}: ${map?.get('information')}")
		} else {
			printToFile("${map?.get('information')}")
		}
	}
	
	@Override
	public boolean removeTerminalCommunication(TerminalCommunication terminalCommunication) {
		return false
	}
	
	@Override
	public boolean saveAndRemoveTerminalCommunication(TerminalCommunication terminalCommunication) {
		return false
	}
	
	@Override
	public boolean saveDoorStateEvent(DoorStateEvent doorStateEvent) {
		return false
	}
	
	/**
	 * Every saveEventBaseData overload returns false without storing data.
	 */
	@Override
	public boolean saveEventBaseData(long deviceId, byte... data) {
		return false
	}
	
	@Override
	public boolean saveEventBaseData(long deviceId, byte[] data, String terminalDataName) {
		return false
	}
	
	@Override
	public boolean saveInputState(long deviceId, IO input, Integer port) {
		return false
	}
	
	@Override
	public boolean saveInputState(long deviceId, IO input, Integer port, Integer antennaTerminalId) {
		return false
	}
	
	@Override
	public boolean savePolling(Terminal antennaTerminal, Antenna antenna, byte[] protocol, byte[] lastBookingInformation, int identificationTypeId) {
		return false
	}
	
	@Override
	public boolean saveEvent(Terminal antennaTerminal, Map data) {
		return false
	}
	
	@Override
	public boolean saveListen(Terminal antennaTerminal, Map data) {
		return false
	}
	
	@Override
	public boolean savePresenceAbsenceData(long deviceId, Identification identification, long terminalId, boolean presence) {
		return false
	}

	@Override
	public boolean setLastBookingInformation(long terminalId, byte... lastBookingInformation) {
		return false
	}

	@Override
	public boolean saveEventBaseDataByDevice(long deviceId, byte... lastBookingInformation) {
		return false
	}

	@Override
	public boolean saveEventBaseData(long deviceId, byte[] lastBookingInformation, byte... data) {
		return false
	}

	@Override
	public boolean addTerminalCommunication(TerminalCommunication terminalCommunication) {
		return false
	}

	@Override
	public TerminalBalanceData getTerminalBalanceData(long terminalId, Identification identification) {
		return null
	}

	@Override
	public TerminalPersonData getTerminalPersonData(long terminalId, Identification identification) {
		return null
	}

	@Override
	public boolean removePersonAccessScheduleMapping(long terminalId) {
		return false
	}

	@Override
	public String getLastBookingIdByDevice(long terminalId) {
		return null
	}

	@Override
	public boolean setLastBookingIdByDevice(long terminalId, String lastBookingId) {
		return false
	}

	@Override
	public TerminalData getTerminalDataFromTerminal(long terminalId) {
		return null
	}

	@Override
	public List<TerminalData> getTerminalDataListFromDevice(long deviceId) {
		return null
	}

	/**
	 * Returns false, and no mapping is recorded.
	 */
	@Override
	public boolean addPersonAccessScheduleMapping(final long terminalId, final long personId,
			final String lastBookingInformation, final List<Long> relevantTerminalIds) {
		return false
	}

}
