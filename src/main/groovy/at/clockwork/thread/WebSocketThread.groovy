/*
 * Runs the per-terminal background loop that keeps the controller in touch with its server: it
 * opens a WebSocket client, sends a keep-alive carrying the terminal's live state, applies
 * whatever the reply carries, and then uploads queued access events. A keep-alive reply can
 * trigger a verified firmware download and reboot, a clock update, new AES keys for the antennas,
 * a mode change, a full rebuild of the terminal's schedules, identifications and I/O rules, or
 * immediate door openings. Every state change goes through the shared `TerminalThread`, which this
 * loop reads and writes while other threads use the same object. Failures never end the loop; they
 * mark the terminal offline and wait longer as `errorCounter` grows, up to a capped step.
 */
package at.clockwork.thread

import at.clockwork.ClockworkTerminalRunner
import at.clockwork.communication.device.Device
import at.clockwork.communication.device.DeviceRaspberry
import at.clockwork.communication.terminal.Terminal
import at.clockwork.communication.terminal.chiploxRaspberry.TerminalChiploxRaspberry
import at.clockwork.communication.terminal.hardwareComponent.IO
import at.clockwork.communication.terminal.process.SorexCommunicationProcess
import at.clockwork.communication.terminal.sorex.service.TerminalSorexService
import at.clockwork.domain.Antenna
import at.clockwork.domain.DaySchedulerDoor2Detail
import at.clockwork.domain.DaySchedulerPerson2Detail
import at.clockwork.domain.Identification
import at.clockwork.domain.WeekSchedulerPersonItem
import at.clockwork.domain.service.AntennaService
import at.clockwork.domain.service.CalendarService
import at.clockwork.domain.service.DaySchedulerDoorService
import at.clockwork.domain.service.DaySchedulerPersonService
import at.clockwork.domain.service.FunctionService
import at.clockwork.domain.service.IdentificationService
import at.clockwork.domain.service.InputConditionService
import at.clockwork.domain.service.RoomAntiPassBackService
import at.clockwork.domain.service.WeekSchedulerDoorService
import at.clockwork.domain.service.WeekSchedulerPersonService
import at.clockwork.terminal.util.network.NetworkUtil
import at.clockwork.transfer.gwtTransfer.client.enumeration.AntennaModelEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxActionEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxFunctionEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxInputConditionEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.ChiploxPersonAccessScheduleEnum
import at.clockwork.transfer.gwtTransfer.client.enumeration.TerminalActionEnum
import at.clockwork.utility.Command
import at.clockwork.utility.ToolsService

import com.google.gson.Gson

import java.security.SecureRandom
import java.text.SimpleDateFormat

import javax.websocket.Session

/**
 * One instance serves one terminal offset; the WebSocket client and the error backoff live only
 * inside this thread, while all terminal data stays in the shared `terminalThread`.
 */
class WebSocketThread extends Thread
{
	// Shared terminal state that is read for the keep-alive and rebuilt from server replies; it
	// also provides `sendToServer`, `serialize` and the clear methods used below.
	TerminalThread terminalThread
	// Null while no open connection exists; it is created lazily in `run` and set back to null
	// whenever its session is found closed, so the next pass reconnects.
	ClockworkTerminalWebSocketClient clockworkTerminalWebSocketClient

	Gson gson = new Gson()

	// The thread starts itself at the end of construction, so callers only create the object. Both
	// fields are assigned before `start()` so that `run` never sees a null `terminalThread`.
	WebSocketThread(TerminalThread terminalThread)
	{
		// The thread name carries the terminal offset, which keeps log lines and thread dumps
		// apart when several terminals run side by side.
		this.name = "Thread-WebSocketThread-${terminalThread.terminalOffset}"
		this.terminalThread = terminalThread

		start()
	}

	// Loops forever, one pass per keep-alive period. A pass connects if needed, sends the
	// keep-alive, applies the reply, then drains up to 1000 queued events, and ends with a sleep.
	// Every failure path sets `onlineMode` to false and sleeps `(errorCounter + 1) *
	// KEEP_ALIVE_TIMEOUT`, so repeated errors lengthen the pause.
	@Override
	void run()
	{
		// Waits 2 seconds before the first pass, so the first connection attempt never happens at
		// the moment the thread starts.
		Thread.sleep(2000)

		// Count of consecutive failures used as the backoff multiplier; any pass that finds an
		// open session sets it back to 0.
		int errorCounter = 0

		// There is no exit condition, so the loop ends only when the process stops or the machine
		// reboots.
		while (true)		// just always repeat this
		{
			try
			{
				// Caps the counter at the start of each pass so that the backoff cannot grow
				// without bound. Errors inside the same pass can still raise it past 10 before a
				// sleep: with 10 here and one more failure the wait is (11 + 1) times the timeout.
				if (errorCounter > 10)
				{
					errorCounter = 10
				}

				ClockworkTerminalRunner.printToFile( "${new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date())}: WebSocketThread.run()" )

				//--- daily reboot at the configured reboot time ---
				Date date = new Date()
				// `rebootTime` is compared as minutes since midnight, e.g. 03:30 gives 3 * 60 + 30
				// = 210. The check only succeeds on a pass that falls inside that exact minute.
				if (date.hours * 60 + date.minutes == ClockworkTerminalRunner.rebootTime)
				{
					// Waits 69 seconds, which is longer than one minute, before issuing the reboot
					// command.
					Thread.sleep(69000)
					ClockworkTerminalRunner.printToFile("WebSocketThread.run(): 03:30 -> reboot")
					Command cmd1 = new Command("reboot")
					cmd1.execute()
				}

				// The configured hostname is used as the server base URL, both for HTTP calls and
				// to build the WebSocket URL. Without it the terminal cannot reach a server, so
				// the pass only marks it offline.
				String hostname = terminalThread.general?.hostname ?: ""

				if (hostname.size() > 0)
				{
					// The first address found is treated as the terminal's own address, both for
					// the reported IP and for looking up the MAC address.
					List inetAddresses = NetworkUtil.getIPAddresses()

					if (inetAddresses.size() > 0)
					{
						String ipAddress = inetAddresses.first().toString()

						// The MAC address, together with the terminal address and offset,
						// identifies this terminal to the server in both the WebSocket URL and
						// every request body.
						String macAddress = NetworkUtil.getMacAddress(inetAddresses.first() as InetAddress)

						int terminalAddress = terminalThread.general.address
						int terminalOffset = terminalThread.terminalOffset

						// A new client is built only when none exists; an existing client is
						// reused until its session is found closed further below.
						if (!clockworkTerminalWebSocketClient)
						{
							String httpServerUrl = terminalThread.general?.hostname ?: ""
							String wsServerUrl = httpServerUrl.replace("http:", "ws:")
							wsServerUrl = wsServerUrl.replace("https:", "wss:")

							// The endpoint query parameters let the server route the socket to
							// this specific terminal and offset.
							String endPoint = "${wsServerUrl}/clockworkTerminalWebSocketEndpoint?macAddress=${macAddress}&terminalAddress=${terminalAddress}&terminalOffset=${terminalOffset}"
							URI uri = new URI(endPoint)
							// Builds a fixed-width key: the trimmed MAC, the address right-aligned
							// to 8 characters and the offset right-aligned to 2. For address 12
							// and offset 1 the tail is six spaces, "12", one space and "1".
							String identifier = macAddress.trim() + Integer.toString(terminalAddress).padLeft(8, " ") + Integer.toString(terminalOffset).padLeft(2, " ")

							clockworkTerminalWebSocketClient = new ClockworkTerminalWebSocketClient(uri, null, identifier)

							// The client exposes its server session through
							// `webSocketAttachedServerSessionData`; any null along that chain
							// counts as "not open" in the next check.
							Session session = clockworkTerminalWebSocketClient?.webSocketAttachedServerSessionData?.session
							// A client whose session did not open right away is discarded, so the
							// next pass tries again from scratch and the failure adds to the
							// backoff.
							if (!session?.open)
							{
								println "${new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date())}: WebSocketThread.run() - connection is not opened -> close"

								clockworkTerminalWebSocketClient?.close()
								clockworkTerminalWebSocketClient = null

								errorCounter++
							}
							else
							{
								errorCounter = 0
							}
						}

						// Reached either with a client kept from an earlier pass or with one just
						// created whose session opened.
						if (clockworkTerminalWebSocketClient)
						{
							Session session = clockworkTerminalWebSocketClient?.webSocketAttachedServerSessionData?.session

							// The keep-alive and the event upload both happen only while the
							// WebSocket session is open; otherwise the client is closed and
							// dropped in the else branch below.
							if (session?.open)
							{
								try
								{
									// An open session resets the backoff even before the
									// keep-alive succeeds.
									errorCounter = 0

									// The keep-alive payload reports identity, local time,
									// firmware version, the four input bits and the terminal's
									// current mode and override flags. It is posted to
									// `/clockworkHardwareV1KeepAlive` with a 30000 ms timeout, and
									// the reply map both confirms the keep-alive and carries any
									// updates.
									LinkedHashMap request = [
											macAddress  : macAddress,
											localip     : ipAddress,
											terminalOffset  : "" + terminalThread.terminalOffset,         // important !!!
											terminal    : terminalThread.general.address,
											date        : new Date().format("yyyy-MM-dd_HH:mm:ss.SSS"),        // local terminaltime
											version     : ClockworkTerminalRunner.version,
											input1      : terminalThread.inputBits[IO.INPUT1PIN],
											input2      : terminalThread.inputBits[IO.INPUT2PIN],
											input3      : terminalThread.inputBits[IO.INPUT3PIN],
											input4      : terminalThread.inputBits[IO.INPUT4PIN],

											mode        : terminalThread.mode,

											generalOpen                        : terminalThread.generalOpen,
											function1Active                    : terminalThread.function1Active,
											function2Active                    : terminalThread.function2Active,

											officeByPersonActive          : terminalThread.officeByPersonActive,
											officeWithEndTime             : terminalThread.startOfficeWithEndTime,

											generallyOpenByPersonActive      : terminalThread.generallyOpenByPersonActive,
											generallyOpenWithEndTime         : terminalThread.startGenerallyOpenWithEndTime,

											generallyCloseByPersonActive     : terminalThread.generallyCloseByPersonActive,
											generallyCloseWithEndTime        : terminalThread.startGenerallyCloseWithEndTime,

											function1ByPersonActive       : terminalThread.function1ByPersonActive,
											function2ByPersonActive       : terminalThread.function2ByPersonActive,

											generallyOpenByPersonActive : terminalThread.generallyOpenByPersonActive,
									]

									//--- send request to the server and receive its response ---
									Map result = terminalThread.sendToServer(hostname, "/clockworkHardwareV1KeepAlive", request, 30000)

									// Exceptions while applying the reply are caught right below,
									// so a broken update only marks the terminal offline and backs
									// off, without leaving this pass.
									try
									{
										// A reply counts as accepted only when `error` is not true
										// and `keepAliveIsOK` is exactly true; anything else skips
										// both the update handling and the event upload for this
										// pass.
										if (result.error == true || result.keepAliveIsOK != true)
										{
											ClockworkTerminalRunner.printToFile("WebSocketThread.run(): clockworkHardwareV1KeepAlive-result=: ${result}")

											// `continue` jumps to the next pass and skips the
											// regular sleep at the end of the pass, so this
											// backoff sleep is the only pause on this path.
											Thread.sleep((errorCounter+1) * ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
											continue
										}

										ClockworkTerminalRunner.printToFile("WebSocketThread.run(): clockworkHardwareV1KeepAlive-result=: OK")

										// The reply map is used as the parsed JSON object; every
										// field checked below is optional.
										Map json = result

										//--- check for firmware update ---
										boolean updateFirmware = false

										// Groovy truth makes a missing or empty `firmwareFiles`
										// list skip the whole update, so a reboot is only ever
										// requested when at least one file was listed.
										if (json?.firmwareFiles)
										{
											ClockworkTerminalRunner.printToFile("WebSocketThread.run(): START FIRMWARE-UPDATE!!!")

											boolean firmwareError = false

											// Each entry needs `webDirectoryName`, `fileName` and
											// `md5`. The loop stops at the first entry that fails,
											// so later entries are never downloaded.
											for (Map firmwareMap in json.firmwareFiles)
											{
												// The download URL is the server base joined with
												// the web directory and the file name, separated by
												// slashes.
												firmwareMap.put("downloadName", hostname + "/" + firmwareMap.get("webDirectoryName") + "/" + firmwareMap.get("fileName"))

												// The target path is resolved inside the update
												// directory; a name that would escape it, or that
												// names the directory itself, ends the update as a
												// failure.
												File updateFile = resolveUpdateFile(firmwareMap.get("fileName") as String)
												if (updateFile == null)
												{
													ClockworkTerminalRunner.printToFile("WebSocketThread.run(): invalid firmware fileName=${firmwareMap.get("fileName")}")
													firmwareError = true
													break
												}
												// `targetName` is stored only for entries that got
												// this far; the cleanup branch below relies on it to
												// know which files may exist on disk.
												firmwareMap.put("targetName", updateFile.path)

												ClockworkTerminalRunner.printToFile("WebSocketThread.run(): download=${firmwareMap.get("downloadName")}, targetName=${firmwareMap.get("targetName")}, md5=${firmwareMap.get("md5")}")

												ToolsService.saveUrl(firmwareMap.get("targetName") as String, firmwareMap.get("downloadName") as String)

												// The downloaded file is hashed and compared with
												// the server's MD5 ignoring case, so upper- and
												// lower-case hex digests match.
												String md5 = ToolsService.getMD5FromFile(firmwareMap.get("targetName") as String)

												if (!md5.equalsIgnoreCase(firmwareMap.get("md5") as String))
												{
													ClockworkTerminalRunner.printToFile("WebSocketThread.run(): Error in MD5: file=${firmwareMap.get("downloadName")}: md5=${md5}")
													firmwareError = true
													break
												}
											}

											// All files downloaded and verified, so the terminal
											// reboots below.
											if (!firmwareError)
											{
												if(json.firmwareFiles.size() > 0)
												{
													updateFirmware = true
												}
											}
											else        //--- at least one error in MD5: delete all files ---
											{
												// Any failure removes every file that was assigned a
												// target path, including the one whose MD5 did not
												// match, so no partial set stays behind.
												for (Map firmwareMap in json.firmwareFiles)
												{
													// Entries skipped after the failing one, or rejected
													// by `resolveUpdateFile`, have no `targetName` and
													// are passed over.
													File file = firmwareMap.get("targetName") ? new File(firmwareMap.get("targetName") as String) : null
													if (file)
													{
														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): delete file: targetName=${firmwareMap.get("targetName")}")
														file.delete()
													}
												}
											}
										}

										// A successful firmware download reboots right away and
										// skips every other field of this reply, including the
										// configuration and terminal actions.
										if (updateFirmware)
										{
											ClockworkTerminalRunner.printToFile("WebSocketThread.run(): END FIRMWARE-UPDATE!!!")
											Command cmd = new Command("reboot")
											cmd.execute()
										}
										else
										{
											// The server time is expected as a 14-digit
											// `yyyyMMddHHmmss` string and is stored in the
											// runner's shared `date`; a value that does not parse
											// throws into the catch below.
											if (json?.date)
											{
												ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json?.date: ${json?.date}")

												SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss")

												Date newDate = formatter.parse("${json.date}")
												ClockworkTerminalRunner.date = newDate
											}

											// One service instance is shared by the AES key setup
											// and the identification upload later in this reply.
											TerminalSorexService terminalService = new TerminalSorexService()

											// When the server asks for it, a new key is generated,
											// saved per offset and pushed to every antenna
											// terminal of this thread.
											if (json?.setAesKey)
											{
												ClockworkTerminalRunner.printToFile("WebSocketThread.run(): ----------- WebSocketThread: SetAesKey()")
												ClockworkTerminalRunner.printToFile("WebSocketThread.run(): terminalThread / offset: ${terminalThread} / ${terminalThread.terminalOffset}")

												String aesKey = ""
												SecureRandom secureRandom = new SecureRandom()
												// The key is 16 characters, each a random decimal
												// digit from `SecureRandom`.
												for (int counter = 0; counter < 16; counter++)
												{
													aesKey = aesKey + secureRandom.nextInt(10)
												}
												// The same value is passed to the antennas as both
												// the AES key and the authentication key.
												String authenticationKey = aesKey

												// `withWriter` replaces the file content, so only
												// the latest key for this offset is kept on disk.
												File file = new File("/var/lib/clockwork/aesKey-${terminalThread.terminalOffset}")
												file.withWriter
														{ out ->
															out.writeLine(aesKey)
														}

												terminalThread.antennaTerminals.each
														{ terminal ->
															ClockworkTerminalRunner.printToFile("sorexTerminal=${terminal?.properties}")

															// Each antenna first receives the new key and then
															// is asked to authenticate; both results are only
															// logged.
															SorexCommunicationProcess communicationProcess = terminalService.setAESKey(terminal as Terminal, terminalThread.terminalOffset, aesKey, authenticationKey)
															ClockworkTerminalRunner.printToFile("communicationProcess=${communicationProcess?.properties}")

															ClockworkTerminalRunner.printToFile("-----------")

															communicationProcess = terminalService.requestAuthentication(terminal as Terminal, "1234567890123456")
															ClockworkTerminalRunner.printToFile("communicationProcess=${communicationProcess?.properties}")

															ClockworkTerminalRunner.printToFile("-----------")
														}
											}

											// The mode string is passed on as is; its meaning is
											// decided by `setModeType`.
											if (json?.mode)
											{
												ClockworkTerminalRunner.printToFile("WebSocketThread.run(): ----------- WebSocketThread: SetMode()")
												ClockworkTerminalRunner.printToFile("WebSocketThread.run(): terminalThread / offset: ${terminalThread} / ${terminalThread.terminalOffset}")

												terminalThread.setModeType(json.mode as String)
											}

											// Configuration updates and direct terminal actions
											// are exclusive: a reply whose terminal address,
											// unlocking time, hostname, person schedules or
											// identifications are set is treated as a
											// configuration reply, and `terminalActionList` is
											// only read when none of them are.
											if (json)
											{
												// Only these fields trigger the configuration
												// branch; a reply carrying only pincode settings,
												// door schedules, calendars or other lists does not
												// enter it, and none of those values are applied.
												if (json.terminalAddress || json.unlockingTime || json.hostname
														|| json.personDayAccessSchedules || json.personAccessSchedules || json.identifications)
												{
													// Each setting is copied only when present in the
													// reply, so omitted fields keep their current
													// values. The safe navigation on `general` skips
													// every assignment when no general settings object
													// exists.
													if (json.hostname != null)
													{
														terminalThread.general?.hostname = json.hostname as String
													}

													if (json.terminalAddress != null)
													{
														// Changes the terminal address that the next
														// keep-alive and WebSocket identifier report.
														terminalThread.general?.address = json.terminalAddress as int
													}
													if (json.unlockingTime != null)
													{
														// This unlocking time is later used as the relay
														// hold duration for direct open actions.
														terminalThread.general?.unlockingTime = json.unlockingTime as int
													}

													// Pincode settings come in pairs: the code string
													// and a waiting period converted to int. A value
													// that cannot be converted throws into the catch
													// below, and the settings after it are not applied.
													if (json.activateOfficePincode != null)
													{
														terminalThread.general?.activateOfficePincode = json.activateOfficePincode as String
													}
													if (json.activateOfficePincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateOfficePincodeWaitingPeriod = json.activateOfficePincodeWaitingPeriod as int
													}

													if (json.activateOfficeWithEndPincode != null)
													{
														terminalThread.general?.activateOfficeWithEndPincode = json.activateOfficeWithEndPincode as String
													}
													if (json.activateOfficeWithEndPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateOfficeWithEndPincodeWaitingPeriod = json.activateOfficeWithEndPincodeWaitingPeriod as int
													}

													if (json.deactivateOfficePincode != null)
													{
														terminalThread.general?.deactivateOfficePincode = json.deactivateOfficePincode as String
													}
													if (json.deactivateOfficePincodeWaitingPeriod != null)
													{
														terminalThread.general?.deactivateOfficePincodeWaitingPeriod = json.deactivateOfficePincodeWaitingPeriod as int
													}

													if (json.activateGenerallyOpenPincode != null)
													{
														terminalThread.general?.activateGenerallyOpenPincode = json.activateGenerallyOpenPincode as String
													}
													if (json.activateGenerallyOpenPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateGenerallyOpenPincodeWaitingPeriod = json.activateGenerallyOpenPincodeWaitingPeriod as int
													}

													if (json.activateGenerallyOpenWithEndPincode != null)
													{
														terminalThread.general?.activateGenerallyOpenWithEndPincode = json.activateGenerallyOpenWithEndPincode as String
													}
													if (json.activateGenerallyOpenWithEndPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateGenerallyOpenWithEndPincodeWaitingPeriod = json.activateGenerallyOpenWithEndPincodeWaitingPeriod as int
													}

													if (json.deactivateGenerallyOpenPincode != null)
													{
														terminalThread.general?.deactivateGenerallyOpenPincode = json.deactivateGenerallyOpenPincode as String
													}
													if (json.deactivateGenerallyOpenPincodeWaitingPeriod != null)
													{
														terminalThread.general?.deactivateGenerallyOpenPincodeWaitingPeriod = json.deactivateGenerallyOpenPincodeWaitingPeriod as int
													}

													if (json.activateGenerallyClosePincode != null)
													{
														terminalThread.general?.activateGenerallyClosePincode = json.activateGenerallyClosePincode as String
													}
													if (json.activateGenerallyClosePincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateGenerallyClosePincodeWaitingPeriod = json.activateGenerallyClosePincodeWaitingPeriod as int
													}

													if (json.activateGenerallyCloseWithEndPincode != null)
													{
														terminalThread.general?.activateGenerallyCloseWithEndPincode = json.activateGenerallyCloseWithEndPincode as String
													}
													if (json.activateGenerallyCloseWithEndPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateGenerallyCloseWithEndPincodeWaitingPeriod = json.activateGenerallyCloseWithEndPincodeWaitingPeriod as int
													}

													if (json.deactivateGenerallyClosePincode != null)
													{
														terminalThread.general?.deactivateGenerallyClosePincode = json.deactivateGenerallyClosePincode as String
													}
													if (json.deactivateGenerallyClosePincodeWaitingPeriod != null)
													{
														terminalThread.general?.deactivateGenerallyClosePincodeWaitingPeriod = json.deactivateGenerallyClosePincodeWaitingPeriod as int
													}

													if (json.activateAlarmsystemPincode != null)
													{
														terminalThread.general?.activateAlarmsystemPincode = json.activateAlarmsystemPincode as String
													}
													if (json.activateAlarmsystemPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateAlarmsystemPincodeWaitingPeriod = json.activateAlarmsystemPincodeWaitingPeriod as int
													}

													if (json.deactivateAlarmsystemPincode != null)
													{
														terminalThread.general?.deactivateAlarmsystemPincode = json.deactivateAlarmsystemPincode as String
													}
													if (json.deactivateAlarmsystemPincodeWaitingPeriod != null)
													{
														terminalThread.general?.deactivateAlarmsystemPincodeWaitingPeriod = json.deactivateAlarmsystemPincodeWaitingPeriod as int
													}

													if (json.activateFunction1Pincode != null)
													{
														terminalThread.general?.activateFunction1Pincode = json.activateFunction1Pincode as String
													}
													if (json.activateFunction1PincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateFunction1PincodeWaitingPeriod = json.activateFunction1PincodeWaitingPeriod as int
													}

													// Function 1 also has its own activation time
													// setting, converted to int like the waiting
													// periods.
													if (json.activateFunction1PincodeTime != null)
													{
														terminalThread.general?.activateFunction1PincodeTime = json.activateFunction1PincodeTime as int
													}

													if (json.activateFunction1WithEndPincode != null)
													{
														terminalThread.general?.activateFunction1WithEndPincode = json.activateFunction1WithEndPincode as String
													}
													if (json.activateFunction1WithEndPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateFunction1WithEndPincodeWaitingPeriod = json.activateFunction1WithEndPincodeWaitingPeriod as int
													}

													if (json.deactivateFunction1Pincode != null)
													{
														terminalThread.general?.deactivateFunction1Pincode = json.deactivateFunction1Pincode as String
													}
													if (json.deactivateFunction1PincodeWaitingPeriod != null)
													{
														terminalThread.general?.deactivateFunction1PincodeWaitingPeriod = json.deactivateFunction1PincodeWaitingPeriod as int
													}

													//---

													if (json.activateFunction2Pincode != null)
													{
														terminalThread.general?.activateFunction2Pincode = json.activateFunction2Pincode as String
													}
													if (json.activateFunction2PincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateFunction2PincodeWaitingPeriod = json.activateFunction2PincodeWaitingPeriod as int
													}

													// Function 2 mirrors function 1, including the
													// separate activation time.
													if (json.activateFunction2PincodeTime != null)
													{
														terminalThread.general?.activateFunction2PincodeTime = json.activateFunction2PincodeTime as int
													}

													if (json.activateFunction2WithEndPincode != null)
													{
														terminalThread.general?.activateFunction2WithEndPincode = json.activateFunction2WithEndPincode as String
													}
													if (json.activateFunction2WithEndPincodeWaitingPeriod != null)
													{
														terminalThread.general?.activateFunction2WithEndPincodeWaitingPeriod = json.activateFunction2WithEndPincodeWaitingPeriod as int
													}

													if (json.deactivateFunction2Pincode != null)
													{
														terminalThread.general?.deactivateFunction2Pincode = json.deactivateFunction2Pincode as String
													}
													if (json.deactivateFunction2PincodeWaitingPeriod != null)
													{
														terminalThread.general?.deactivateFunction2PincodeWaitingPeriod = json.deactivateFunction2PincodeWaitingPeriod as int
													}

													//--- add present databases ---
													ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.allgemeines")

													List oldIdentifications = []
													terminalThread.identifications.each
															{ Identification itIdentification ->
																oldIdentifications = oldIdentifications + itIdentification
															}

													// From here the reply is treated as a full snapshot:
													// every table is cleared first and rebuilt only from
													// the lists present. A list that is missing or empty
													// in the reply leaves its table empty after this
													// pass.
													terminalThread.clearDaySchedulePersons()
													terminalThread.clearWeekSchedulePersons()
													terminalThread.clearDayScheduleDoors()
													terminalThread.clearWeekScheduleDoors()
													terminalThread.clearIdentifications()
													terminalThread.clearCalendars()
													terminalThread.clearInputConditions()
													terminalThread.clearFunctions()
													terminalThread.clearAntennas()
													terminalThread.clearRoomAntiPassBacks()


													//--- try to add chiplox-branchspecific databases ---
													if (json.personDayAccessSchedules)
													{
														// Day schedules for persons are rebuilt one schedule
														// at a time, each with its list of time windows.
														json.personDayAccessSchedules.each
																{ personDayAccessSchedule ->

																	int id = personDayAccessSchedule.id as int

																	// The detail list is built fresh for each schedule,
																	// so windows never leak from one schedule into the
																	// next.
																	ArrayList daySchedulerPerson2Details = new ArrayList()

																	personDayAccessSchedule.details.each
																			{ detail ->

																				DaySchedulerPerson2Detail detail1 = new DaySchedulerPerson2Detail()

																				// Start and end are converted to int as the server
																				// sends them; no range or ordering check happens
																				// here.
																				detail1.start = detail.startTime as int
																				detail1.end = detail.endTime as int

																				// Flags converted with `as boolean` follow Groovy
																				// truth, so a missing flag becomes false.
																				detail1.entry = detail.entry as boolean
																				detail1.exit = detail.exit as boolean

																				detail1.activateOffice = detail.activateOffice as boolean
																				detail1.activateOfficeWithEnd = detail.activateOfficeWithEnd as boolean
																				// End times for the "with end" variants are
																				// converted to int; a missing value here makes the
																				// conversion yield null rather than 0.
																				detail1.endOfOfficeTime = detail.endOfOfficeTime as int
																				detail1.deactivateOffice = detail.deactivateOffice as boolean

																				detail1.activateGenerallyOpen = detail.activateGenerallyOpen as boolean
																				detail1.activateGenerallyOpenWithEnd = detail.activateGenerallyOpenWithEnd as boolean
																				detail1.endOfGenerallyOpenTime = detail.endOfGenerallyOpenTime as int
																				detail1.deactivateGenerallyOpen = detail.deactivateGenerallyOpen as boolean

																				detail1.activateGenerallyClose = detail.activateGenerallyClose as boolean
																				detail1.activateGenerallyCloseWithEnd = detail.activateGenerallyCloseWithEnd as boolean
																				detail1.endOfGenerallyCloseTime = detail.endOfGenerallyCloseTime as int
																				detail1.deactivateGenerallyClose = detail.deactivateGenerallyClose as boolean

																				detail1.activateAlarmsystem = detail.activateAlarmsystem as boolean
																				detail1.deactivateAlarmsystem = detail.deactivateAlarmsystem as boolean

																				// The function and anti-passback fields fall back to
																				// false or 0 when missing or falsy, so older replies
																				// without these fields still load.
																				detail1.activateFunction1 = detail.activateFunction1 ?: false
																				detail1.activateFunction1WithEnd = detail.activateFunction1WithEnd ?: false
																				detail1.endOfFunction1Time = detail.endOfFunction1Time ?: 0
																				detail1.deactivateFunction1 = detail.deactivateFunction1 ?: false

																				detail1.activateFunction2 = detail.activateFunction2 ?: false
																				detail1.activateFunction2WithEnd = detail.activateFunction2WithEnd ?: false
																				detail1.endOfFunction2Time = detail.endOfFunction2Time ?: 0
																				detail1.deactivateFunction2 = detail.deactivateFunction2 ?: false

																				detail1.ignoreAntiPassBack = detail.ignoreAntiPassBack ?: false

																				daySchedulerPerson2Details.add(detail1)
																			}

																	// Each schedule is saved under the server's id,
																	// which person week schedules refer to by day.
																	DaySchedulerPersonService.save(terminalThread,
																			[id                      : id,
																			 daySchedulerPerson2Details: daySchedulerPerson2Details])
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.personDayAccessSchedules: ${terminalThread.daySchedulerPersons.size()}")
													}

													if (json.personAccessSchedules)
													{
														json.personAccessSchedules.each
																{ personAccessSchedule ->

																	int id = personAccessSchedule.id as int

																	// The schedule kind arrives as an enum name string
																	// and is coerced to the enum; an unknown name throws
																	// and aborts the update.
																	ChiploxPersonAccessScheduleEnum chiploxPersonAccessScheduleEnum = personAccessSchedule.chiploxPersonAccessScheduleEnum as ChiploxPersonAccessScheduleEnum

																	// Each weekday and special day points at a person
																	// day schedule id saved above.
																	int mondayId = personAccessSchedule.mondayChiploxPersonDayAccessScheduleId as int
																	int tuesdayId = personAccessSchedule.tuesdayChiploxPersonDayAccessScheduleId as int
																	int wednesdayId = personAccessSchedule.wednesdayChiploxPersonDayAccessScheduleId as int
																	int thursdayId = personAccessSchedule.thursdayChiploxPersonDayAccessScheduleId as int
																	int fridayId = personAccessSchedule.fridayChiploxPersonDayAccessScheduleId as int
																	int saturdayId = personAccessSchedule.saturdayChiploxPersonDayAccessScheduleId as int
																	int sundayId = personAccessSchedule.sundayChiploxPersonDayAccessScheduleId as int

																	int specialDay1Id = personAccessSchedule.specialDay1ChiploxPersonDayAccessScheduleId as int
																	int specialDay2Id = personAccessSchedule.specialDay2ChiploxPersonDayAccessScheduleId as int
																	int specialDay3Id = personAccessSchedule.specialDay3ChiploxPersonDayAccessScheduleId as int
																	int specialDay4Id = personAccessSchedule.specialDay4ChiploxPersonDayAccessScheduleId as int
																	int specialDay5Id = personAccessSchedule.specialDay5ChiploxPersonDayAccessScheduleId as int

																	//--- extended special-days ---
																	int specialDay6Id = 0
																	// Special days 6 to 25 are always saved as 0 because
																	// the reply is not read for them.
																	int specialDay7Id = 0
																	int specialDay8Id = 0
																	int specialDay9Id = 0
																	int specialDay10Id = 0
																	int specialDay11Id = 0
																	int specialDay12Id = 0
																	int specialDay13Id = 0
																	int specialDay14Id = 0
																	int specialDay15Id = 0
																	int specialDay16Id = 0
																	int specialDay17Id = 0
																	int specialDay18Id = 0
																	int specialDay19Id = 0
																	int specialDay20Id = 0
																	int specialDay21Id = 0
																	int specialDay22Id = 0
																	int specialDay23Id = 0
																	int specialDay24Id = 0
																	int specialDay25Id = 0

																	// Saved with its id so that identifications can
																	// refer to it through `personAccessScheduleId`.
																	WeekSchedulerPersonService.save(terminalThread,
																			[id                      : id,
																			 chiploxPersonAccessScheduleEnum: chiploxPersonAccessScheduleEnum,
																			 mondayId                : mondayId,
																			 tuesdayId               : tuesdayId,
																			 wednesdayId             : wednesdayId,
																			 thursdayId              : thursdayId,
																			 fridayId                : fridayId,
																			 saturdayId              : saturdayId,
																			 sundayId                : sundayId,
																			 specialDay1Id           : specialDay1Id,
																			 specialDay2Id           : specialDay2Id,
																			 specialDay3Id           : specialDay3Id,
																			 specialDay4Id           : specialDay4Id,
																			 specialDay5Id           : specialDay5Id,
																			 specialDay6Id           : specialDay6Id,
																			 specialDay7Id           : specialDay7Id,
																			 specialDay8Id           : specialDay8Id,
																			 specialDay9Id           : specialDay9Id,
																			 specialDay10Id          : specialDay10Id,
																			 specialDay11Id          : specialDay11Id,
																			 specialDay12Id          : specialDay12Id,
																			 specialDay13Id          : specialDay13Id,
																			 specialDay14Id          : specialDay14Id,
																			 specialDay15Id          : specialDay15Id,
																			 specialDay16Id          : specialDay16Id,
																			 specialDay17Id          : specialDay17Id,
																			 specialDay18Id          : specialDay18Id,
																			 specialDay19Id          : specialDay19Id,
																			 specialDay20Id          : specialDay20Id,
																			 specialDay21Id          : specialDay21Id,
																			 specialDay22Id          : specialDay22Id,
																			 specialDay23Id          : specialDay23Id,
																			 specialDay24Id          : specialDay24Id,
																			 specialDay25Id          : specialDay25Id
																	])
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.personAccessSchedules: ${terminalThread.weekSchedulerPersons.size()}")
													}

													// Door day schedules only carry time windows,
													// without the per-window action flags of person
													// schedules.
													if (json.doorDayAccessSchedules)
													{
														json.doorDayAccessSchedules.each
																{ doorDayAccessSchedule ->

																	int id = doorDayAccessSchedule.id as int

																	ArrayList daySchedulerDoor2Details = new ArrayList()

																	doorDayAccessSchedule.details.each
																			{ detail ->

																				DaySchedulerDoor2Detail detail1 = new DaySchedulerDoor2Detail()

																				detail1.start = detail.startTime as int
																				detail1.end = detail.endTime as int

																				daySchedulerDoor2Details.add(detail1)
																			}

																	DaySchedulerDoorService.save(terminalThread,
																			[id                     : id,
																			 daySchedulerDoor2Details: daySchedulerDoor2Details
																			])
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.doorDayAccessSchedules: ${terminalThread.daySchedulerDoors.size()}")
													}

													if (json.doorAccessSchedules)
													{
														json.doorAccessSchedules.each
																{ doorAccessSchedule ->

																	int id = doorAccessSchedule.id as int

																	// Timestamps are epoch milliseconds converted to
																	// `Date` below.
																	long startTimestamp = doorAccessSchedule.startTimestamp as long
																	long endTimestamp = doorAccessSchedule.endTimestamp as long

																	Date startDate = null
																	Date endDate = null
																	// Equal start and end timestamps mean "no date
																	// range": both dates stay null. For example, 0 and 0
																	// save the schedule without limits, while 1000 and
																	// 5000 limit it to that span.
																	if (startTimestamp != endTimestamp)
																	{
																		startDate = new Date(startTimestamp)
																		endDate = new Date(endTimestamp)
																	}

																	// Weekday and special-day ids refer to the door day
																	// schedules saved just above.
																	int mondayId = doorAccessSchedule.mondayChiploxDoorDayAccessScheduleId as int
																	int tuesdayId = doorAccessSchedule.tuesdayChiploxDoorDayAccessScheduleId as int
																	int wednesdayId = doorAccessSchedule.wednesdayChiploxDoorDayAccessScheduleId as int
																	int thursdayId = doorAccessSchedule.thursdayChiploxDoorDayAccessScheduleId as int
																	int fridayId = doorAccessSchedule.fridayChiploxDoorDayAccessScheduleId as int
																	int saturdayId = doorAccessSchedule.saturdayChiploxDoorDayAccessScheduleId as int
																	int sundayId = doorAccessSchedule.sundayChiploxDoorDayAccessScheduleId as int

																	int specialDay1Id = doorAccessSchedule.specialDay1ChiploxDoorDayAccessScheduleId as int
																	int specialDay2Id = doorAccessSchedule.specialDay2ChiploxDoorDayAccessScheduleId as int
																	int specialDay3Id = doorAccessSchedule.specialDay3ChiploxDoorDayAccessScheduleId as int
																	int specialDay4Id = doorAccessSchedule.specialDay4ChiploxDoorDayAccessScheduleId as int
																	int specialDay5Id = doorAccessSchedule.specialDay5ChiploxDoorDayAccessScheduleId as int

																	//--- extended special-days ---
																	int specialDay6Id = 0
																	// As for persons, extended special days 6 to 25 are
																	// fixed at 0.
																	int specialDay7Id = 0
																	int specialDay8Id = 0
																	int specialDay9Id = 0
																	int specialDay10Id = 0
																	int specialDay11Id = 0
																	int specialDay12Id = 0
																	int specialDay13Id = 0
																	int specialDay14Id = 0
																	int specialDay15Id = 0
																	int specialDay16Id = 0
																	int specialDay17Id = 0
																	int specialDay18Id = 0
																	int specialDay19Id = 0
																	int specialDay20Id = 0
																	int specialDay21Id = 0
																	int specialDay22Id = 0
																	int specialDay23Id = 0
																	int specialDay24Id = 0
																	int specialDay25Id = 0

																	// The week schedule is saved with its optional
																	// validity range and the day schedule ids for each
																	// day type.
																	WeekSchedulerDoorService.save(terminalThread,
																			[id                      : id,
																			 startDate               : startDate,
																			 endDate                 : endDate,

																			 mondayId                : mondayId,
																			 tuesdayId               : tuesdayId,
																			 wednesdayId             : wednesdayId,
																			 thursdayId              : thursdayId,
																			 fridayId                : fridayId,
																			 saturdayId              : saturdayId,
																			 sundayId                : sundayId,

																			 specialDay1Id           : specialDay1Id,
																			 specialDay2Id           : specialDay2Id,
																			 specialDay3Id           : specialDay3Id,
																			 specialDay4Id           : specialDay4Id,
																			 specialDay5Id           : specialDay5Id,
																			 specialDay6Id           : specialDay6Id,
																			 specialDay7Id           : specialDay7Id,
																			 specialDay8Id           : specialDay8Id,
																			 specialDay9Id           : specialDay9Id,
																			 specialDay10Id          : specialDay10Id,
																			 specialDay11Id          : specialDay11Id,
																			 specialDay12Id          : specialDay12Id,
																			 specialDay13Id          : specialDay13Id,
																			 specialDay14Id          : specialDay14Id,
																			 specialDay15Id          : specialDay15Id,
																			 specialDay16Id          : specialDay16Id,
																			 specialDay17Id          : specialDay17Id,
																			 specialDay18Id          : specialDay18Id,
																			 specialDay19Id          : specialDay19Id,
																			 specialDay20Id          : specialDay20Id,
																			 specialDay21Id          : specialDay21Id,
																			 specialDay22Id          : specialDay22Id,
																			 specialDay23Id          : specialDay23Id,
																			 specialDay24Id          : specialDay24Id,
																			 specialDay25Id          : specialDay25Id
																	])
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.doorAccessSchedules: ${terminalThread.weekSchedulerDoors.size()}")
													}

													if (json.calendars)
													{
														// Each calendar entry assigns a day type to the date
														// given by an epoch millisecond timestamp.
														json.calendars.each
																{ calendar ->

																	long timestamp = calendar.timestamp as long
																	Date calendarDate = new Date(timestamp)
																	int dayType = calendar.dayType as int

																	CalendarService.save(terminalThread,
																			[date   : calendarDate,
																			 dayType: dayType
																			])
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.calendars: ${terminalThread.calendars.size()}")
													}

													if (json.inputConditions)
													{
														json.inputConditions.each
																{ inputCondition ->

																	int chiploxInputConditionEnum = 0
																	int chiploxActionEnum = 0

																	// Maps the server's enum name to the terminal's
																	// numeric input condition code from `IO`.
																	switch (inputCondition.chiploxInputConditionEnum as String)
																	{
																		case ChiploxInputConditionEnum.INPUT_1_SET.toString(): chiploxInputConditionEnum = IO.INPUT1SET; break
																		case ChiploxInputConditionEnum.INPUT_1_NOT_SET.toString(): chiploxInputConditionEnum = IO.INPUT1NOTSET; break
																		case ChiploxInputConditionEnum.INPUT_2_SET.toString(): chiploxInputConditionEnum = IO.INPUT2SET; break
																		case ChiploxInputConditionEnum.INPUT_2_NOT_SET.toString(): chiploxInputConditionEnum = IO.INPUT2NOTSET; break
																		case ChiploxInputConditionEnum.INPUT_3_SET.toString(): chiploxInputConditionEnum = IO.INPUT3SET; break
																		case ChiploxInputConditionEnum.INPUT_3_NOT_SET.toString(): chiploxInputConditionEnum = IO.INPUT3NOTSET; break
																		case ChiploxInputConditionEnum.INPUT_4_SET.toString(): chiploxInputConditionEnum = IO.INPUT4SET; break
																		case ChiploxInputConditionEnum.INPUT_4_NOT_SET.toString(): chiploxInputConditionEnum = IO.INPUT4NOTSET; break
																	}

																	// Maps the action name to an `IO` code; besides
																	// relays and door feedback this list also takes the
																	// webservice actions, which the function mapping
																	// further down does not.
																	switch (inputCondition.chiploxActionEnum as String)
																	{
																		case ChiploxActionEnum.ALARMSYSTEM_IS_ACTIVATED.toString(): chiploxActionEnum = IO.ALARMSYSTEM_IS_ACTIVATED; break
																		case ChiploxActionEnum.ALARMSYSTEM_IS_DEACTIVATED.toString(): chiploxActionEnum = IO.ALARMSYSTEM_IS_DEACTIVATED; break
																		case ChiploxActionEnum.DISABLE_ANTENNA_1.toString(): chiploxActionEnum = IO.DISABLEANTENNA1; break
																		case ChiploxActionEnum.DISABLE_ANTENNA_2.toString(): chiploxActionEnum = IO.DISABLEANTENNA2; break
																		case ChiploxActionEnum.DISABLE_ANTIPASSBACK.toString(): chiploxActionEnum = IO.DISABLEANTIPASSBACK; break
																		case ChiploxActionEnum.RELAY_1.toString(): chiploxActionEnum = IO.RELAY1; break
																		case ChiploxActionEnum.RELAY_1_2.toString(): chiploxActionEnum = IO.RELAY1plus2; break
																		case ChiploxActionEnum.RELAY_2.toString(): chiploxActionEnum = IO.RELAY2; break

																		case ChiploxActionEnum.DOOR_FEEDBACK_OPEN_DOOR.toString(): chiploxActionEnum = IO.DOOR_FEEDBACK_OPEN_DOOR; break
																		case ChiploxActionEnum.DOOR_FEEDBACK_OPEN_ENTRANCE.toString(): chiploxActionEnum = IO.DOOR_FEEDBACK_OPEN_ENTRANCE; break
																		case ChiploxActionEnum.DOOR_FEEDBACK_OPEN_EXIT.toString(): chiploxActionEnum = IO.DOOR_FEEDBACK_OPEN_EXIT; break

																		case ChiploxActionEnum.CHANGED_INPUT_STATE_WEBSERVICE.toString():
																			// This action is logged when seen, in addition to
																			// being mapped.
																			ClockworkTerminalRunner.printToFile("WebSocketThread.run(): inputCondition.chiploxActionEnum=CHANGED_INPUT_STATE_WEBSERVICE")
																			chiploxActionEnum = IO.CHANGED_INPUT_STATE_WEBSERVICE; break
																		case ChiploxActionEnum.OPEN_DOOR_WEBSERVICE.toString(): chiploxActionEnum = IO.OPEN_DOOR_WEBSERVICE; break
																		case ChiploxActionEnum.OPEN_ENTRANCE_WEBSERVICE.toString(): chiploxActionEnum = IO.OPEN_ENTRANCE_WEBSERVICE; break
																		case ChiploxActionEnum.OPEN_EXIT_WEBSERVICE.toString(): chiploxActionEnum = IO.OPEN_EXIT_WEBSERVICE; break
																		case ChiploxActionEnum.GENERAL_OPEN_WEBSERVICE.toString(): chiploxActionEnum = IO.GENERAL_OPEN_WEBSERVICE; break
																		case ChiploxActionEnum.ACTIVATE_ALARMSYSTEM_WEBSERVICE.toString() : chiploxActionEnum = IO.ACTIVATE_ALARMSYSTEM_WEBSERVICE; break
																		case ChiploxActionEnum.DEACTIVATE_ALARMSYSTEM_WEBSERVICE.toString() : chiploxActionEnum = IO.DEACTIVATE_ALARMSYSTEM_WEBSERVICE; break
																	}

																	// A condition is stored only when both names were
																	// recognised; an unknown name leaves 0, which is
																	// false in Groovy, and the entry is dropped
																	// silently.
																	if (chiploxInputConditionEnum && chiploxActionEnum)
																	{
																		InputConditionService.save(terminalThread,
																				[chiploxInputConditionEnum: chiploxInputConditionEnum, chiploxActionEnum: chiploxActionEnum])
																	}
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.inputConditions: ${terminalThread.inputConditions.size()}")
													}

													if (json.antennas)
													{
														// Only the three listed antenna models are stored;
														// any other name leaves the model null and the entry
														// is skipped.
														json.antennas.each
																{ antenna ->

																	AntennaModelEnum antennaModelEnum = null

																	switch (antenna.antennaModelEnum as String)
																	{
																		case AntennaModelEnum.SOREX.toString(): antennaModelEnum = AntennaModelEnum.SOREX; break
																		case AntennaModelEnum.PHG.toString(): antennaModelEnum = AntennaModelEnum.PHG; break
																		case AntennaModelEnum.WIELER_RADIO.toString(): antennaModelEnum = AntennaModelEnum.WIELER_RADIO; break
																	}

																	if (antennaModelEnum != null)
																	{
																		AntennaService.save(terminalThread,
																				[antennaModelEnum: antennaModelEnum])
																	}
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.antennas: ${terminalThread.antennas.size()}")
													}

													if (json.functions)
													{
														// Functions link an operator function to a hardware
														// action, mapped to `IO` codes like the input
														// conditions.
														json.functions.each
																{ function ->

																	int chiploxFunctionEnum = 0
																	int chiploxActionEnum = 0

																	switch (function.chiploxFunctionEnum as String)
																	{
																		case ChiploxFunctionEnum.ACTIVATE_ALARMSYSTEM.toString(): chiploxFunctionEnum = IO.ACTIVATE_ALARMSYSTEM; break
																		case ChiploxFunctionEnum.DEACTIVATE_ALARMSYSTEM.toString(): chiploxFunctionEnum = IO.DEACTIVATE_ALARMSYSTEM; break
																		case ChiploxFunctionEnum.GENERAL_OPEN.toString(): chiploxFunctionEnum = IO.GENERALOPEN; break
																		case ChiploxFunctionEnum.OPEN_DOOR.toString(): chiploxFunctionEnum = IO.OPENDOOR; break
																		case ChiploxFunctionEnum.OPEN_ENTRANCE.toString(): chiploxFunctionEnum = IO.OPENENTRANCE; break
																		case ChiploxFunctionEnum.OPEN_EXIT.toString(): chiploxFunctionEnum = IO.OPENEXIT; break
																		case ChiploxFunctionEnum.ACTIVATE_FUNCTION_1.toString(): chiploxFunctionEnum = IO.FUNCTION_1; break
																		case ChiploxFunctionEnum.ACTIVATE_FUNCTION_2.toString(): chiploxFunctionEnum = IO.FUNCTION_2; break
																	}

																	// Unlike input conditions, only relay,
																	// anti-passback, antenna, alarm-state and door
																	// feedback actions are mapped here, so a function
																	// with a webservice action stays 0 and is dropped.
																	switch (function.chiploxActionEnum as String)
																	{
																		case ChiploxActionEnum.ALARMSYSTEM_IS_ACTIVATED.toString(): chiploxActionEnum = IO.ALARMSYSTEM_IS_ACTIVATED; break
																		case ChiploxActionEnum.ALARMSYSTEM_IS_DEACTIVATED.toString(): chiploxActionEnum = IO.ALARMSYSTEM_IS_DEACTIVATED; break
																		case ChiploxActionEnum.DISABLE_ANTENNA_1.toString(): chiploxActionEnum = IO.DISABLEANTENNA1; break
																		case ChiploxActionEnum.DISABLE_ANTENNA_2.toString(): chiploxActionEnum = IO.DISABLEANTENNA2; break
																		case ChiploxActionEnum.DISABLE_ANTIPASSBACK.toString(): chiploxActionEnum = IO.DISABLEANTIPASSBACK; break
																		case ChiploxActionEnum.RELAY_1.toString(): chiploxActionEnum = IO.RELAY1; break
																		case ChiploxActionEnum.RELAY_1_2.toString(): chiploxActionEnum = IO.RELAY1plus2; break
																		case ChiploxActionEnum.RELAY_2.toString(): chiploxActionEnum = IO.RELAY2; break

																		case ChiploxActionEnum.DOOR_FEEDBACK_OPEN_DOOR.toString(): chiploxActionEnum = IO.DOOR_FEEDBACK_OPEN_DOOR; break
																		case ChiploxActionEnum.DOOR_FEEDBACK_OPEN_ENTRANCE.toString(): chiploxActionEnum = IO.DOOR_FEEDBACK_OPEN_ENTRANCE; break
																		case ChiploxActionEnum.DOOR_FEEDBACK_OPEN_EXIT.toString(): chiploxActionEnum = IO.DOOR_FEEDBACK_OPEN_EXIT; break
																	}

																	// As with input conditions, a pair is saved only
																	// when both parts were recognised.
																	if (chiploxFunctionEnum && chiploxActionEnum)
																	{
																		FunctionService.save(terminalThread,
																				[chiploxFunctionEnum: chiploxFunctionEnum, chiploxActionEnum: chiploxActionEnum])
																	}
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.functions: ${terminalThread.functions.size()}")
													}

													if (json.roomAntiPassBacks)
													{
														json.roomAntiPassBacks.each
																{ roomAntiPassBack ->

																	String ip = roomAntiPassBack.ip
																	// Each entry names a peer by IP and port; the port
																	// is converted to int and the IP is stored as given.
																	int port = roomAntiPassBack.port as int

																	RoomAntiPassBackService.save(terminalThread,
																			[ip: ip, port: port]
																	)
																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.roomAntiPassBacks: ${terminalThread.roomAntiPassBacks.size()}")
													}

													//--- iterate through inputDefinitions and outputDefinitions to find, if databases have changed ---
													ClockworkTerminalRunner.devices.each
															{ Device device ->

																if (device instanceof DeviceRaspberry)
																{
																	(device as DeviceRaspberry).terminals.each
																			{ Terminal terminal ->

																				if (terminal instanceof TerminalChiploxRaspberry)
																				{
																					// Walks every Chiplox terminal of every Raspberry
																					// device known to the runner, not only this thread's
																					// terminals, and gives each the I/O rules just
																					// rebuilt for this thread.
																					List inputDefinitions = []
																					List outputDefinitions = []

																					// Each rule becomes a one-entry map from condition
																					// code to action code, in the order the rules are
																					// stored, so the list can be compared element by
																					// element.
																					terminalThread.inputConditions.each
																							{ inputCondition ->
																								inputDefinitions = inputDefinitions + [(inputCondition.chiploxInputConditionEnum): inputCondition.chiploxActionEnum]
																							}

																					terminalThread.functions.each
																							{ function ->
																								outputDefinitions = outputDefinitions + [(function.chiploxFunctionEnum): function.chiploxActionEnum]
																							}

																					// A different count, including a terminal with no
																					// definitions yet, marks the inputs as changed.
																					if (inputDefinitions.size() != terminal.io.inputDefinitions?.size())      // number of inputDefinitions
																					{
																						// The changed flags are only ever set here, never
																						// cleared; resetting them is left to whatever
																						// consumes them.
																						terminal.inputDefinitionsChanged = true
																					}
																					else                                    // same number of inputDefinitions
																					{
																						// Same count: entries are compared position by
																						// position by their string form, so the same rules
																						// in a different order also count as a change.
																						for (int i = 0; i < inputDefinitions.size(); i++)   // iterate through inputDefinitions
																						{
																							if (inputDefinitions[i].toString() != terminal.io.inputDefinitions[i].toString())
																							{
																								terminal.inputDefinitionsChanged = true
																							}
																						}
																					}

																					// Output definitions are checked the same way as the
																					// inputs above.
																					if (outputDefinitions.size() != terminal.io.outputDefinitions?.size())      // number of outputDefinitions
																					{
																						terminal.outputDefinitionsChanged = true
																					}
																					else                                    // same number of outputDefinitions
																					{
																						for (int i = 0; i < outputDefinitions.size(); i++)   // iterate through outputDefinitions
																						{
																							if (outputDefinitions[i].toString() != terminal.io.outputDefinitions[i].toString())
																							{
																								terminal.outputDefinitionsChanged = true
																							}
																						}
																					}

																					// The new lists replace the old ones after
																					// comparison, so the next reply is compared against
																					// this one.
																					terminal.io.inputDefinitions = inputDefinitions
																					terminal.io.outputDefinitions = outputDefinitions
																				}
																			}
																}
															}

													if (json.identifications)
													{
														SorexCommunicationProcess communicationProcess = null

														// Only when at least one stored antenna is a Sorex
														// model and this thread has antenna terminals is the
														// first one sent a name command first; its result is
														// not used further.
														if(terminalThread.antennas.any{ Antenna antenna -> antenna.antennaModelEnum == AntennaModelEnum.SOREX } && terminalThread.antennaTerminals)
														{
															communicationProcess = terminalService.setName(terminalThread.antennaTerminals.first() as Terminal, "Clockwork", true)
														}

														json.identifications.each
																{ identification ->

																	String code = identification.identificationCode
																	// Code and pincode are taken as given; neither is
																	// checked or converted.
																	String pincode = identification.pincode

																	// Every identification is saved with these fixed
																	// flag values.
																	int flags1 = 3
																	int flags2 = 0

																	List weekSchedulerPersonList = []
																	// Each linked person week schedule becomes an item
																	// with its id and an epoch-millisecond validity
																	// window.
																	identification.personAccessScheduleList.each
																			{ personAccessScheduleItem ->

																				WeekSchedulerPersonItem item = new WeekSchedulerPersonItem()
																				item.weekSchedulerPersonId = personAccessScheduleItem.personAccessScheduleId as int
																				item.startTimestamp = personAccessScheduleItem.startTimestamp as long
																				item.endTimestamp = personAccessScheduleItem.endTimestamp as long

																				weekSchedulerPersonList = weekSchedulerPersonList + item
																			}

																	int identificationTypeId = identification.identificationTypeId as int

																	// A freshly loaded identification has no entry state
																	// and no last use, since the table was cleared
																	// above.
																	Boolean entered = null
																	long lastIdentification = 0

																	IdentificationService.save(terminalThread,
																			[code                   : code,
																			 pincode                : pincode,
																			 flags1                 : flags1,
																			 flags2                 : flags2,

																			 weekSchedulerPersonList: weekSchedulerPersonList,

																			 identificationTypeId   : identificationTypeId,

																			 entered                : entered,
																			 lastIdentification     : lastIdentification])

																}

														ClockworkTerminalRunner.printToFile("WebSocketThread.run(): json.identifications: ${terminalThread.identifications.size()}")
													}

													// The rebuilt state is written to storage only after
													// every table has been filled, so an exception
													// during the rebuild skips it.
													terminalThread.serialize()

													// After saving, every terminal thread gets its
													// every-minute action again through the runner.
													ClockworkTerminalRunner.printToFile("clockworkHardwareV1KeepAlive: serialized!")

													//--- add every minute action (realtime) for every terminal ---
													ClockworkTerminalRunner.addEveryMinuteActionToEveryTerminalThread()

												}

												else if (json.terminalActionList != null)       // directly to the terminal
												{
													// Direct actions are applied at once and are not
													// stored; entries other than the three open actions
													// are ignored.
													TerminalActionEnum terminalActionEnum = null
													for (Object o in json.terminalActionList)
													{
														// Each list entry is coerced to the enum by name; an
														// unknown name throws and ends the whole reply
														// handling.
														terminalActionEnum = o as TerminalActionEnum
														switch (terminalActionEnum)
														{
															case TerminalActionEnum.OPEN_DOOR:
															case TerminalActionEnum.OPEN_ENTRANCE:
															case TerminalActionEnum.OPEN_EXIT:

																// The relay is switched on the first I/O terminal
																// and the antenna signal is sent to the first
																// antenna terminal; if either is missing, its calls
																// are skipped by the safe navigation.
																Terminal ioTerminal = terminalThread.getFirstIOTerminal()
																Terminal antennaTerminal = terminalThread.getFirstAntennaTerminal()

																int relay = 0
																// A zero or absent unlocking time falls back to 3000
																// ms.
																long unlockingTime = terminalThread.general?.unlockingTime as long ?: 3000

																// The relay is not given by the action itself; it
																// comes from the output definitions that map an open
																// function to a relay.
																ioTerminal?.io?.outputDefinitions?.each
																		{ outputDefinition ->

																			def ioDefinitionMap = outputDefinition as Map

																			if (ioDefinitionMap)
																			{
																				ioDefinitionMap.each
																						{ function, action ->

																							switch (function)
																							{
																								// All three open actions look for any of the three
																								// open functions, so OPEN_ENTRANCE may also fire a
																								// relay defined for OPENDOOR, and each matching
																								// definition schedules its own relay.
																								case IO.OPENDOOR:
																								case IO.OPENENTRANCE:
																								case IO.OPENEXIT:

																									relay = action as int

																									// Only known relay codes are scheduled; any other
																									// action code mapped to an open function is ignored
																									// here, apart from the log line.
																									if (relay == IO.RELAY1 || relay == IO.RELAY2 || relay == IO.RELAY3 || relay == IO.RELAY4
																											|| relay == IO.RELAY1plus2 || relay == IO.RELAY1plus2plus3plus4)
																									{
																										// Schedules the relay on now and off after the
																										// unlocking time: with now T and 3000 ms, on at T
																										// and off at T + 3000.
																										long startTimestamp = new Date().getTime()
																										long endTimestamp = startTimestamp + unlockingTime
																										ioTerminal?.io?.addToSettings(relay as int, true, unlockingTime as long, startTimestamp)
																										ioTerminal?.io?.addToSettings(relay as int, false, 0, endTimestamp)
																										// The antenna gets a matching setting for the same
																										// duration, started at the current time.
																										antennaTerminal?.antenna?.addToSettings(false, false, true, unlockingTime as long, new Date().getTime())
																									}
																									ClockworkTerminalRunner.printToFile("action ACTION_EVERY_MINUTE-${terminalThread.terminalOffset} manuelles Oeffnen (OPENDOOR / OPENENTRANCE / OPENEXIT), unlockingTime=${unlockingTime}")
																									break

																								default:
																									break
																							}
																						}
																			}
																		}
																break

															default:
																break
														}
													}
												}
											}
										}
									}
									catch (Exception e)
									{
										// Any failure while applying the reply is logged here; the
										// event upload below still depends only on the keep-alive
										// result.
										ClockworkTerminalRunner.printToFile("error at Updating!")
										ClockworkTerminalRunner.printToFile(e.getMessage())
										ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

										// Marks the terminal offline and backs off; the flow then
										// goes on to the event upload check below.
										terminalThread.onlineMode = false

										errorCounter++
										Thread.sleep((errorCounter+1) * ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
									}

									//--- only if the keep-alive was successful ---
									if (result.error == false && result.keepAliveIsOK == true)
									{
										// Reached when the keep-alive reply had `error` exactly
										// false and `keepAliveIsOK` true; the terminal then counts
										// as online and starts draining its event queue.
										terminalThread.onlineMode = true

										// Byte offset into the event file of the next unsent line;
										// it starts at 0 when no offset file exists.
										Long byteCounter = 0

										//--- read the last read byte position ---
										File lastReadEvent = new File("/var/lib/clockwork/lastReadByte-${terminalThread.terminalOffset}")
										// The offset file holds the position after the last line
										// the server accepted; if it has several lines, the last
										// one wins.
										if (lastReadEvent.exists())
										{
											lastReadEvent.eachLine
													{ line ->

														byteCounter = ToolsService.stringToLong(line as String)
													}
										}

										// The event file is read one line per step from the saved
										// offset, so events already sent are never re-read even if
										// the file keeps growing.
										File events = new File("/var/lib/clockwork/events-${terminalThread.terminalOffset}")
										RandomAccessFile file = null

										String line = null
										int counter = 0
										// At most 1000 events are sent per pass, so a long queue
										// cannot hold back the next keep-alive indefinitely.
										int maxCounter = 1000
										// Stops when the terminal goes offline, when the event
										// file is gone or when the per-pass limit is reached.
										while ((terminalThread.onlineMode) && (events.exists()) && counter < maxCounter)
										{
											ClockworkTerminalRunner.printToFile("Batch-events: counter=${counter} / byteCounter=${byteCounter} / ${terminalThread.heartbeatThreadCounter} / ${terminalThread.heartbeatCommunicationCounter}")

											// A short pause of 50 ms between events spaces out the
											// batch requests.
											Thread.sleep(50)

											boolean error = false
											try
											{
												// The file is reopened for each event so that lines
												// appended by other writers between steps are picked
												// up.
												file = new RandomAccessFile(events, "r")
												file.seek(byteCounter)

												line = file.readLine()

												// The new offset is taken right after the read, but
												// it is saved only after the server accepts the
												// line.
												byteCounter = file.getFilePointer()

												if (line)
												{
													// An event line is semicolon-separated: code,
													// timestamp, type and an entry flag.
													String[] columns = line.split(";")

													// Lines with fewer than four columns are not sent,
													// yet they still count as processed and their offset
													// is saved, so they are skipped for good.
													if (columns.size() >= 4)
													{
														// The entry flag is sent as "1" only when the fourth
														// column is exactly "true"; any other value becomes
														// "0".
														LinkedHashMap dataMap = [
																macAddress  : macAddress,
																localip     : ipAddress,
																terminalOffset  : "" + terminalThread.terminalOffset,
																terminal    : terminalThread.general.address,            // important !!!
																date        : new Date().format("yyyy-MM-dd_HH:mm:ss.SSS"),    // localterminaltime
																code        : columns[0],
																timestamp   : columns[1],
																type        : columns[2],
																entry       : columns[3] == "true" ? "1" : "0",
																pin         : "",
																inputState  : "",
														]

														// `result` is reused for the batch reply; the
														// keep-alive reply is no longer needed at this
														// point.
														result = terminalThread.sendToServer(hostname, "/clockworkHardwareV1Batch", dataMap)

														// A batch counts as accepted only when `error` is
														// not true and `batchIsOK` is exactly true.
														if (result.error != true && result.batchIsOK == true)
														{
															error = false
														}
														else
														{
															// A rejected event marks the terminal offline, which
															// also ends the while loop above.
															terminalThread.onlineMode = false

															error = true
															ClockworkTerminalRunner.printToFile("WebSocketThread.run(): ERROR!!!!")
															ClockworkTerminalRunner.printToFile("contentAsString: " + result?.contentAsString)
														}
													}
												}
											}
											catch (Exception e)
											{
												ClockworkTerminalRunner.printToFile(e.getMessage())
												ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

												// An I/O or network failure also marks the terminal
												// offline and waits with the growing backoff before
												// the loop condition is checked again.
												terminalThread.onlineMode = false
												error = true

												errorCounter++
												Thread.sleep((errorCounter+1) * ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
											}
											finally
											{
												try
												{
													// Closing runs on every path; a failed close is
													// printed and also counts toward the backoff.
													file.close()
												}
												catch (Exception e)
												{
													e.printStackTrace()

													errorCounter++
													Thread.sleep((errorCounter+1) * ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
												}
											}

											// On success the event is counted and recorded; on any
											// error the offset stays where it was, so the same
											// line is sent again on a later pass.
											if (!error)
											{
												counter++

												if (line)
												{
													// Each sent line is appended to a per-offset backup
													// file, so the event file itself can be deleted once
													// it is drained.
													File eventsBackup = new File("/var/lib/clockwork/eventsBackup-${terminalThread.terminalOffset}")
													eventsBackup.withWriterAppend
															{ out ->
																out.writeLine(line)
															}
												}

												if (line)
												{
													// The offset is saved after every accepted line, so
													// a crash resends at most the line in flight.
													File lastReadEventNew = new File("/var/lib/clockwork/lastReadByte-${terminalThread.terminalOffset}")
													lastReadEventNew.withWriter
															{ out ->
																out.writeLine("${byteCounter}")
															}
												}
												else
												{
													// A read with no line means the file is drained: the
													// event file and its offset file are deleted, which
													// ends the loop and lets a new event file start at
													// offset 0.
													if (events.exists())
													{
														new File("/var/lib/clockwork/events-${terminalThread.terminalOffset}").delete()
													}
													new File("/var/lib/clockwork/lastReadByte-${terminalThread.terminalOffset}").delete()
												}
											}
											else// stop sending events to the server after the first error occours!!!
											{
												break
											}
										}

										// When nothing was processed in this pass, an extra
										// keep-alive period is waited on top of the sleep at the
										// end of the pass.
										if (counter == 0)
										{
											Thread.sleep(ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
										}
									}
									else    //--- keepAliveIsOK == false or error == true ---
									{
										// A failed keep-alive marks the terminal offline and waits
										// with the current backoff.
										terminalThread.onlineMode = false

										Thread.sleep((errorCounter+1) * ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
									}
								}
								catch (Exception e)
								{
									// Anything thrown outside the inner handlers is only printed,
									// and the pass goes on to its regular sleep.
									e.printStackTrace()
								}
							}
							else
							{
								// The session found closed is logged to standard output, not to
								// the runner's log file.
								println "${new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date())}: WebSocketThread.run(): !this.clockworkTerminalWebSocketClient?.clientSession?.isOpen()"
								// The client is closed with its session and dropped, so the next
								// pass builds a new one.
								clockworkTerminalWebSocketClient?.close(clockworkTerminalWebSocketClient?.webSocketAttachedServerSessionData?.session)
								clockworkTerminalWebSocketClient = null
							}
						}
					}
					else
					{
						// Without a network address the terminal cannot reach the server, so it is
						// only marked offline.
						terminalThread.onlineMode = false
					}
				}
				else
				{
					// Without a configured hostname there is no server to contact, so the terminal
					// is marked offline.
					terminalThread.onlineMode = false
				}

				// Regular pause between passes; paths that already slept for backoff still pass
				// through here unless they used `continue`.
				Thread.sleep(ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
			}	//--- try ---
			catch (Exception e)
			{
				// Failures anywhere else in the pass land here, such as an unusable hostname URL
				// or a failing network lookup.
				ClockworkTerminalRunner.printToFile(e.getMessage())
				ClockworkTerminalRunner.printToFile(e.getStackTrace().toString())

				// Like the inner handlers, a pass-level failure marks the terminal offline and
				// adds to the backoff.
				terminalThread.onlineMode = false

				errorCounter++
				Thread.sleep((errorCounter+1) * ClockworkTerminalRunner.KEEP_ALIVE_TIMEOUT)
			}
		}
	}

	// Returns the canonical path of `fileName` inside `/var/lib/clockwork/update`, or null when
	// that path is the directory itself or lies outside it. For example "fw.bin" resolves to
	// `/var/lib/clockwork/update/fw.bin`, while "../x" resolves to `/var/lib/clockwork/x` and
	// yields null.
	private static File resolveUpdateFile(String fileName)
	{
		// Canonical forms resolve `..` segments and symbolic links on both sides, so the
		// comparison below sees the real locations.
		File baseDir = new File("/var/lib/clockwork/update").getCanonicalFile()
		File target = new File(baseDir, String.valueOf(fileName)).getCanonicalFile()
		// `Path.startsWith` compares whole name elements, so a sibling such as
		// `/var/lib/clockwork/update2` does not count as inside the update directory.
		if (target == baseDir || !target.toPath().startsWith(baseDir.toPath()))
		{
			return null
		}
		return target
	}
}
