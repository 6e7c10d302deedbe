/*
 * Exercises the process service end to end through one probe that is both the output recipient and
 * the sender of every request, so responses sent to the sender and those sent to the recipient
 * land in one mailbox. Each test runs real shell commands and checks the order and content of
 * ProcessStarted, output, reading errors and ProcessExited. Some tests keep the probe silent for a
 * while to show that output or the exit report waits for an acknowledgement. The queue, timeout
 * and shutdown tests build their own service with props(1); the others share the field's service.
 */
package net.zalmelin.process_actor

import java.io.File
import java.nio.file.Files

import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.{TestKit, TestProbe}
import akka.util.ByteString
import net.zalmelin.process_actor.ProcessServiceProtocol.Request._
import net.zalmelin.process_actor.ProcessServiceProtocol.Response._
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.{ProcessStartingOptions, ProcessStreamType}
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.ProcessOutputType.{OutputLines, OutputStringFragments}
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.ProcessStreamType.{StandardErrorType, StandardOutputType}
import org.junit.Assert.assertEquals
import org.junit.{After, Test}

import scala.concurrent.duration._

/**
 * JUnit makes a new instance for each test, so every test gets a fresh actor system, probe and
 * service, and the After method shuts that system down.
 */
class ProcessServiceActorTest {
	private implicit val system:ActorSystem = ActorSystem("ProcessServiceActorTest")
	private val patience = 10.seconds
	private val probe = TestProbe()
	private val service = system.actorOf(ProcessServiceActor.props(4))

	@After def shutDown():Unit = TestKit.shutdownActorSystem(system)

	private def spec(command:String, parameters:String*) = ProcessSpec(new File("."), command, parameters)
	/**
	 * Runs the script with sh -c; the extra "sh" fills $0, so parameters begin at $1: sh("echo
	 * $1", "x") becomes sh -c 'echo $1' sh x.
	 */
	private def sh(script:String, parameters:String*) = spec("sh", Seq("-c", script, "sh") ++ parameters:_*)

	/** Starts the process with the probe as recipient and sender, and returns its processID. */
	private def start(spec:ProcessSpec, options:ProcessStartingOptions=ProcessStartingOptions(), to:ActorRef=service):Long = {
		// The probe is the sender so that responses meant for the sender reach it; ProcessStarted
		// must be the next message, or the expectation fails.
		to.tell(StartProcess(spec, probe.ref, "context", options), probe.ref)
		probe.expectMsgType[ProcessStarted](patience).processID
	}

	/** The recipient's messages before ProcessExited, and ProcessExited. */
	private def untilExit():(Seq[Any], ProcessExited) =
		(probe.receiveWhile(patience) { case m if !m.isInstanceOf[ProcessExited] ⇒ m }, probe.expectMsgType[ProcessExited](patience))

	/** The output of one stream, piece by piece. */
	private def pieces(messages:Seq[Any], streamType:ProcessStreamType):Seq[String] = messages collect {
		// Backquotes match the given stream instead of binding a new name; pieces are only
		// collected, never acknowledged, so this suits output sent without ackRequired.
		case ProcessOutput(bytes, `streamType`, _, _, _) ⇒ bytes.utf8String
		case ProcessOutputStringFragment(fragment, `streamType`, _, _, _) ⇒ fragment
		case ProcessOutputLine(line, `streamType`, _, _, _) ⇒ line
	}

	@Test def startRunsInItsDirectoryWithItsParametersAndReportsTheExit():Unit = {
		val directory = Files.createTempDirectory("process-actor").toFile
		// The script prints its working directory, then its first parameter (quoted so "a b" stays
		// one word) to standard error, and exits with 3, which ProcessExited must carry.
		val processID = start(ProcessSpec(directory, "sh", Seq("-c", "pwd; echo \"$1\" >&2; exit 3", "sh", "a b")))
		val (output, exited) = untilExit()
		assertEquals(directory.getCanonicalPath + "\n", pieces(output, StandardOutputType).mkString)
		assertEquals("a b\n", pieces(output, StandardErrorType).mkString)
		assertEquals(ProcessExited(3, processID, "context"), exited)
	}

	@Test def acknowledgedRawOutputWaitsForEachAcknowledgement():Unit = {
		// With ackRequired, each stream's reader sends one piece and waits, so "out" and "err" may
		// come in either order.
		val processID = start(sh("echo out; echo err >&2; sleep 0.2; echo more"), ProcessStartingOptions(processOutputAckRequired = true))
		probe.expectMsgAllOf(patience,
			ProcessOutput(ByteString("out\n"), StandardOutputType, processID, ackRequired = true, "context"),
			ProcessOutput(ByteString("err\n"), StandardErrorType, processID, ackRequired = true, "context"))
		// One second of silence shows that "more", printed 0.2 s later, is held back until
		// standard output is acknowledged.
		probe.expectNoMessage(1.second)
		service ! ProcessOutputAcknowledged(processID, StandardOutputType)
		probe.expectMsg(patience, ProcessOutput(ByteString("more\n"), StandardOutputType, processID, ackRequired = true, "context"))
		service ! ProcessOutputAcknowledged(processID, StandardOutputType)
		// Even after standard output's last acknowledgement the exit is not reported while "err"
		// stays unacknowledged; acknowledging standard error brings ProcessExited.
		probe.expectNoMessage(500.millis)
		service ! ProcessOutputAcknowledged(processID, StandardErrorType)
		probe.expectMsg(patience, ProcessExited(0, processID, "context"))
	}

	@Test def writtenBytesReachTheProcessAndClosingItsInputEndsIt():Unit = {
		val processID = start(spec("cat"))
		service.tell(WriteToProcess(processID, ByteString("hi\n")), probe.ref)
		// The write confirmation and the bytes echoed by cat may come in either order, hence
		// expectMsgAllOf.
		probe.expectMsgAllOf(patience, WrittenToProcess(processID),
			ProcessOutput(ByteString("hi\n"), StandardOutputType, processID, ackRequired = false, "context"))
		// Closing the input gives cat end of input, so it exits with 0.
		service.tell(CloseProcessInput(processID), probe.ref)
		probe.expectMsgAllOf(patience, ProcessInputClosed(processID), ProcessExited(0, processID, "context"))
	}

	@Test def terminateEndsTheProcessGentlyOrForcibly():Unit = {
		// Each pair is the forcibly flag and the exit value the test expects for it.
		for ((forcibly, exitValue) ← Seq(false → 143, true → 137)) {
			val processID = start(spec("sleep", "30"))
			service ! TerminateProcess(processID, forcibly)
			// A read that starts after the process's streams were closed fails, and is answered.
			probe.fishForMessage(patience) {
				// Returning false keeps fishing after answering the error; the loop ends only at
				// ProcessExited.
				case error:ProcessOutputReadingError ⇒ probe.reply(TerminateAfterReadingError(processID, error.streamType)); false
				case exited:ProcessExited ⇒ assertEquals(ProcessExited(exitValue, processID, "context"), exited); true
			}
		}
	}

	@Test def readingErrorsAreReportedAndAnswered():Unit = {
		// The script closes its standard error and then sleeps, so after "a" only the standard
		// output reader waits for an acknowledgement, while the process is still alive.
		val processID = start(sh("exec 2>&-; echo a; exec sleep 30"), ProcessStartingOptions(processOutputAckRequired = true))
		probe.expectMsgType[ProcessOutput](patience)
		// The stream closes when the process is terminated; the next read, after the acknowledgement, fails.
		service ! TerminateProcess(processID, forcibly = false)
		service ! ProcessOutputAcknowledged(processID, StandardOutputType)
		val error = probe.expectMsgType[ProcessOutputReadingError](patience)
		assertEquals((processID, StandardOutputType, "context"), (error.processID, error.streamType, error.callerContext))
		// Continuing makes the reader try the closed stream again, which fails once more;
		// TerminateAfterReadingError then stops that reader, after which the exit is reported.
		probe.reply(ContinueAfterReadingError(processID, error.exception, StandardOutputType))
		probe.expectMsgType[ProcessOutputReadingError](patience)
		probe.reply(TerminateAfterReadingError(processID, StandardOutputType))
		probe.expectMsg(patience, ProcessExited(143, processID, "context"))
	}

	@Test def queuedStartsBeginByPriorityThenArrival():Unit = {
		// Built with props(1), so the running cat keeps the three later starts queued until its
		// input is closed.
		val service = system.actorOf(ProcessServiceActor.props(1))
		val processID = start(spec("cat"), to = service)
		// Arrival order is low, high, high-later; the expected start order puts both priority 5
		// starts first, in arrival order, then the priority 0 one.
		for ((context, priority) ← Seq("low" → 0, "high" → 5, "high, later" → 5))
			service.tell(StartProcess(spec("true"), probe.ref, context, ProcessStartingOptions(priority = priority)), probe.ref)
		probe.expectNoMessage(200.millis)
		service ! CloseProcessInput(processID)
		probe.expectMsgType[ProcessExited](patience)
		// Each queued true yields ProcessStarted and ProcessExited, six messages in all, of which
		// only the three start contexts are kept.
		val started = probe.receiveN(6, patience) collect { case ProcessStarted(_, context) ⇒ context }
		assertEquals(Seq("high", "high, later", "low"), started)
	}

	@Test def aTimedOutStartAtTheHeadOfTheQueueLetsTheNextOneStart():Unit = {
		val service = system.actorOf(ProcessServiceActor.props(1))
		// The running sleep lasts about 0.5 s, longer than the 200 ms timeout of the next start.
		val processID = start(spec("sleep", "0.5"), to = service)
		service.tell(StartProcess(spec("true"), probe.ref, "timed out", ProcessStartingOptions(timeout = 200.millis)), probe.ref)
		service.tell(StartProcess(spec("true"), probe.ref, "next"), probe.ref)
		// The assertions fix the order: the timeout response comes after the running process exits
		// rather than at 200 ms, and then "next" starts and exits.
		probe.expectMsg(patience, ProcessExited(0, processID, "context"))
		probe.expectMsg(patience, ProcessStartTimedOut("timed out"))
		val nextProcessID = probe.expectMsgType[ProcessStarted](patience).processID
		probe.expectMsg(patience, ProcessExited(0, nextProcessID, "next"))
	}

	@Test def shutdownModeRefusesStartsAndStopsAfterTheLastProcess():Unit = {
		val service = system.actorOf(ProcessServiceActor.props(1))
		val processID = start(spec("cat"), to = service)
		service.tell(StartProcess(spec("true"), probe.ref, "queued"), probe.ref)
		// Watching the service lets the end of the test wait for it to stop.
		probe.watch(service)
		service ! EnterShutdownMode
		// The queued start is refused as soon as shutdown mode begins, and a start sent afterwards
		// is refused too, while cat keeps running.
		probe.expectMsg(patience, ProcessNotStartedInShutdownMode("queued"))
		service.tell(StartProcess(spec("true"), probe.ref, "later"), probe.ref)
		probe.expectMsg(patience, ProcessNotStartedInShutdownMode("later"))
		service ! CloseProcessInput(processID)
		probe.expectMsg(patience, ProcessExited(0, processID, "context"))
		// Once its last process has exited the service stops, which the watch reports.
		probe.expectTerminated(service, patience)
	}

	@Test def stringFragmentsJoinToTheTextOfEachStream():Unit = {
		// A long text of multi-byte characters, so the joined fragments must rebuild every
		// character however the reads split it.
		val text = "x€é" * 1500
		// Standard error is read while a character of standard output is still incomplete.
		start(sh("printf %s \"$1\"; printf %s \"$1\" >&2; printf '\\342\\202'; sleep 0.3; printf e >&2; sleep 0.3; printf '\\254\\377'", text),
			ProcessStartingOptions(OutputStringFragments))
		val (output, exited) = untilExit()
		// A byte that is not valid in the charset becomes its replacement character.
		assertEquals(text + "€\uFFFD", pieces(output, StandardOutputType).mkString)
		// Standard error holds the text, then the "e" printed while standard output was in the
		// middle of a character.
		assertEquals(text + "e", pieces(output, StandardErrorType).mkString)
		assertEquals(0, exited.exitValue)
	}

	@Test def linesArriveWholePerStreamAndTheLastWithoutNewlineAtExit():Unit = {
		val long = "y" * 3000
		// Standard output is "a", a 3000-character line, then "last" with no newline; each line
		// keeps its newline, the long one arrives whole, and "last" comes only at the end of the
		// stream.
		start(sh("printf 'a\\n%s\\nlast' \"$1\"; printf 'e1\\ne2\\n' >&2", long), ProcessStartingOptions(OutputLines))
		val (output, exited) = untilExit()
		assertEquals(Seq("a\n", long + "\n", "last"), pieces(output, StandardOutputType))
		assertEquals(Seq("e1\n", "e2\n"), pieces(output, StandardErrorType))
		assertEquals(0, exited.exitValue)
	}

	@Test def acknowledgedLinesComeOneAtATimeAndFragmentsWithoutNewlineFlow():Unit = {
		// The chunk that holds only the first byte of € decodes to an empty fragment, which is acknowledged too.
		val processID = start(sh("printf 'a\\nb\\n'; sleep 0.3; printf 'no newline'; sleep 0.3; printf '\\342'; sleep 0.3; printf '\\202\\254 yet\\n'"),
			ProcessStartingOptions(OutputLines, processOutputAckRequired = true))
		// These lines carry ackRequired, so each must be acknowledged before the next is sent.
		def line(text:String) = ProcessOutputLine(text, StandardOutputType, processID, ackRequired = true, "context")
		val acknowledged = ProcessOutputAcknowledged(processID, StandardOutputType)
		probe.expectMsg(patience, line("a\n"))
		// Half a second of silence shows "b" waits for the acknowledgement; replying to the line's
		// sender works as well as telling the service.
		probe.expectNoMessage(500.millis)
		probe.reply(acknowledged)
		probe.expectMsg(patience, line("b\n"))
		service ! acknowledged
		// "no newline", the split character and " yet" arrive about a second apart but form one
		// line, since no newline came before the last one.
		probe.expectMsg(patience, line("no newline€ yet\n"))
		service ! acknowledged
		// The last acknowledgement lets the exit be reported.
		probe.expectMsg(patience, ProcessExited(0, processID, "context"))
	}
}
