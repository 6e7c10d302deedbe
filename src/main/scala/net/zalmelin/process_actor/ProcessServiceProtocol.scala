package net.zalmelin.process_actor

import java.io.IOException

import akka.actor.ActorRef
import akka.util.ByteString

import scala.concurrent.duration.Duration

/** The messages of a [[net.zalmelin.process_actor.ProcessServiceActor]].
  *
  * Requests go to the service, or straight back to the sender of the response they answer. The output recipient named
  * in `StartProcess` receives `ProcessStarted`, the output (raw bytes, string fragments or lines), reading errors and
  * finally `ProcessExited`, each with the caller context of the start request.
  */
object ProcessServiceProtocol {
	sealed trait Request
	object Request {
		/** Starts a process, or queues the start while the service runs as many processes as it may. */
		case class StartProcess(spec:ProcessSpec, processOutputRecipient:ActorRef, callerContext:Any,
		                        options:Utility.ProcessStartingOptions=Utility.ProcessStartingOptions()) extends Request {
			def responseForShutdownMode = Response.ProcessNotStartedInShutdownMode(callerContext)
			def responseForTimeout = Response.ProcessStartTimedOut(callerContext)
		}
		/** Answers queued and later starts with their shutdown response; the service stops once no process runs. */
		case object EnterShutdownMode extends Request
		/** Lets the reader of the stream read on, when output is sent with `ackRequired`. */
		case class ProcessOutputAcknowledged(processID:Long, streamType:Utility.ProcessStreamType) extends Request
		case class WriteToProcess(processID:Long, bytes:ByteString) extends Request {
			def responseForAcknowledged = Response.WrittenToProcess(processID)
			def responseForIOException(ex:IOException) = Response.WriteToProcessFailed(ex, processID)
		}
		case class CloseProcessInput(processID:Long) extends Request {
			def responseForClosed = Response.ProcessInputClosed(processID)
		}
		case class TerminateProcess(processID:Long, forcibly:Boolean) extends Request
		/** Answers a `ProcessOutputReadingError`, sent to its sender. */
		case class ContinueAfterReadingError(processID:Long, readingError:IOException, streamType:Utility.ProcessStreamType) extends Request
		/** Answers a `ProcessOutputReadingError`, sent to its sender: that stream is read no more. */
		case class TerminateAfterReadingError(processID:Long, streamType:Utility.ProcessStreamType) extends Request
	}

	sealed trait Response
	object Response {
		case class ProcessStarted(processID:Long, callerContext:Any) extends Response
		case class ProcessOutput(bytes:ByteString, outputType:Utility.ProcessStreamType, processID:Long, ackRequired:Boolean,
		                         callerContext:Any) extends Response
		case class ProcessOutputStringFragment(stringFragment:String, outputType:Utility.ProcessStreamType, processID:Long,
		                                       ackRequired:Boolean, callerContext:Any) extends Response {
			def responseForAcknowledged = Request.ProcessOutputAcknowledged(processID, outputType)
		}
		case class ProcessOutputLine(line:String, outputType:Utility.ProcessStreamType, processID:Long, ackRequired:Boolean,
		                             callerContext:Any) extends Response
		case class ProcessOutputReadingError(exception:IOException, processID:Long, streamType:Utility.ProcessStreamType,
		                                     callerContext:Any) extends Response
		case class ProcessExited(exitValue:Int, processID:Long, callerContext:Any) extends Response
		case class ProcessNotStartedInShutdownMode(callerContext:Any) extends Response
		case class ProcessStartTimedOut(callerContext:Any) extends Response
		case class WrittenToProcess(processID:Long) extends Response
		case class WriteToProcessFailed(exception:IOException, processID:Long) extends Response
		case class ProcessInputClosed(processID:Long) extends Response
	}

	object Utility {
		sealed trait ProcessStreamType
		object ProcessStreamType {
			case object StandardErrorType extends ProcessStreamType
			case object StandardOutputType extends ProcessStreamType
		}

		sealed trait ProcessOutputType
		object ProcessOutputType {
			case object OutputRawBytes extends ProcessOutputType
			case object OutputStringFragments extends ProcessOutputType
			case object OutputLines extends ProcessOutputType
		}

		/** @param timeout  How long a start may wait in the queue before it is answered with its timeout response
		  * @param priority Queued starts with a higher priority begin first
		  */
		case class ProcessStartingOptions(processOutputType:ProcessOutputType=ProcessOutputType.OutputRawBytes,
		                                  processOutputAckRequired:Boolean=false, timeout:Duration=Duration.Inf,
		                                  priority:Int=0)
	}
}
