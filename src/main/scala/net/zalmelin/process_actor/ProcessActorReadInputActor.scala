/*
 * Streams one output stream of a started process to a parent actor as chunks of at most 1024
 * bytes, each tagged with the stream type, process ID and caller context. Reading runs as a loop
 * of self-sent 'read_on messages, one blocking read per message. When acknowledgements are
 * required, each chunk must be acknowledged before the next read or the stop at end of file. A
 * read failure pauses the loop until the parent answers with continue or terminate.
 */
package net.zalmelin.process_actor

import java.io.{IOException, InputStream}

import akka.actor.{Actor, ActorRef, Props}
import akka.util.ByteString
import net.zalmelin.process_actor.ProcessServiceProtocol.Request.{ContinueAfterReadingError, ProcessOutputAcknowledged, TerminateAfterReadingError}
import net.zalmelin.process_actor.ProcessServiceProtocol.Response.{ProcessOutput, ProcessOutputReadingError}
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.{ProcessStartingOptions, ProcessStreamType}

import scala.concurrent.blocking

private object ProcessActorReadInputActor {
	def props(processActor:ActorRef, inputStream:InputStream, streamType:ProcessStreamType, processID:Long,
	          options:ProcessStartingOptions, callerContext:Any):Props =
		Props(new ProcessActorReadInputActor(processActor, inputStream, streamType, processID, options, callerContext))
}

private class ProcessActorReadInputActor(
		processActor:ActorRef, inputStream:InputStream, streamType:ProcessStreamType, processID:Long,
		options:ProcessStartingOptions, callerContext:Any
) extends Actor {
	private val buffer:Array[Byte] = new Array(1024)
	private var reachedEndOfFile:Boolean = false
	private var waitingForAck:Boolean = false
	private var waitingForErrorResponse:Boolean = false

	override def preStart():Unit = {
		super.preStart()
		// The first read is queued as a message, so starting the actor does not block on the
		// stream.
		self ! 'read_on
	}

	// However reading ends, the stream is closed so its pipe is released.
	override def postStop():Unit = inputStream.close()

	// Each 'read_on reads one chunk and schedules the next one, unless an acknowledgement has to be awaited first.
	def receive:PartialFunction[Any,Unit] = {
		case 'read_on ⇒ try {
			blocking { inputStream.read(buffer) } match {
				case -1 ⇒
					reachedEndOfFile = true
					// With an acknowledgement still outstanding, stopping waits for it.
					if(!waitingForAck) context.stop(self)
				case count ⇒
					processActor ! ProcessOutput(ByteString.fromArray(buffer, 0, count), streamType, processID,
						options.processOutputAckRequired, callerContext)
					if(options.processOutputAckRequired) waitingForAck = true
					else self ! 'read_on
			}
		} catch {
			case e:IOException ⇒
				waitingForErrorResponse = true
				// No read is queued here, so reading stays paused until one of the two replies
				// below arrives.
				processActor ! ProcessOutputReadingError(e, processID, streamType, callerContext)
		}
		// The guard drops such replies when no error report is pending.
		case _:ContinueAfterReadingError if waitingForErrorResponse ⇒
			waitingForErrorResponse = false
			self ! 'read_on
		case _:ProcessOutputAcknowledged ⇒
			// An acknowledgement that arrives when none is awaited changes nothing.
			if(waitingForAck) {
				waitingForAck = false
				if(reachedEndOfFile) context.stop(self)
				else self ! 'read_on
			}
		case _:TerminateAfterReadingError if waitingForErrorResponse ⇒
			waitingForErrorResponse = false
			context.stop(self)
	}
}
