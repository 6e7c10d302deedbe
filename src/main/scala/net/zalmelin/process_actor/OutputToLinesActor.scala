package net.zalmelin.process_actor

import scala.annotation.tailrec

import akka.actor._

import net.zalmelin.process_actor.ProcessServiceProtocol.{Request,Response}
import net.zalmelin.process_actor.ProcessServiceProtocol.Request._
import net.zalmelin.process_actor.ProcessServiceProtocol.Response._
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.ProcessStreamType
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.ProcessStreamType.{StandardErrorType,StandardOutputType}

/** An actor that serves as a proxy to another `OutputToStringActor`. It translates string fragment messages into output
  * line messages. For details refer to the protocol documentation. Output lines that are released by a
  * `ProcessOutputAcknowledged` message carry the caller context of the last translated string fragment message.
  * <br><br>
  * This actor connects to an underlying actor when it receives an arbitrary response message. The sender of the first
  * such response is treated as the actor to connect to. Until then, messages meant for that actor are parked. Once
  * connected, the whole communication with that actor is done through the proxy.
  *
  * @param processOutputRecipient The actor to inform about process output
  */
private class OutputToLinesActor(processOutputRecipient:ActorRef) extends Actor {
	/** Receive method as required by `Actor`. */
	override def receive:Receive ={
		case m:ProcessOutputAcknowledged ⇒ receiveAck(m)
		case m:ProcessOutputStringFragment ⇒
			// Recorded before processing so receiveAck can tag lines it releases later.
			lastCallerContext=m.callerContext
			receiveStringFragment(m.stringFragment,m)
		case m:ProcessExited ⇒ receiveProcessExited(m)
		case m:Request ⇒
			if(outputToStringActor==ActorRef.noSender) parkedMessagesForOutputToStringActor:+=m
			else outputToStringActor.tell(m,sender)
		case m:Response ⇒
			if(outputToStringActor==ActorRef.noSender) {
				// The first responder becomes the underlying actor; parked messages go out in
				// arrival order with this proxy as sender.
				outputToStringActor=sender
				for(parked←parkedMessagesForOutputToStringActor) outputToStringActor!parked
				parkedMessagesForOutputToStringActor=Seq()
			}
			processOutputRecipient!m
	}
	@tailrec private def receiveStringFragment(fragment:String,msg:ProcessOutputStringFragment){
		// An empty fragment, such as part of a character, changes nothing but is acknowledged.
		fragment.indexOf('\n') match {
			case -1 ⇒
				modBuffer(msg.outputType)(_+fragment)
				// No line went to the recipient, so nothing would be acknowledged; the fragment is
				// acknowledged here so output keeps flowing.
				if(msg.ackRequired) {
					if(outputToStringActor==ActorRef.noSender)
						parkedMessagesForOutputToStringActor:+=msg.responseForAcknowledged
					else outputToStringActor!msg.responseForAcknowledged
				}
			case newLineIndex ⇒
				// Lines keep their trailing newline: buffer "ab" plus fragment "c\nde" emits
				// "abc\n" and leaves "de" buffered.
				val completeLine=buffer(msg.outputType)+fragment.substring(0,newLineIndex+1)
				modBuffer(msg.outputType)(_⇒fragment.substring(newLineIndex+1))
				processOutputRecipient!newOutputLine(msg,completeLine)
				// With acknowledgements required, further complete lines stay buffered; each later
				// ProcessOutputAcknowledged releases one. Without them, the remaining lines are
				// drained here at once.
				if(!msg.ackRequired && buffer(msg.outputType).contains("\n")) {
					val nextFragment=buffer(msg.outputType)
					modBuffer(msg.outputType)(_⇒"")
					receiveStringFragment(nextFragment,msg)
				}
		}
	}
	private def buffer(streamType:ProcessStreamType):String =streamType match {
		case StandardErrorType ⇒ bufferForStdErr
		case StandardOutputType ⇒ bufferForStdOut
	}
	private def modBuffer(streamType:ProcessStreamType)(f:String⇒String){streamType match {
		case StandardErrorType ⇒ bufferForStdErr=f(bufferForStdErr)
		case StandardOutputType ⇒ bufferForStdOut=f(bufferForStdOut)
	}}

	private var bufferForStdErr,bufferForStdOut=""
	private def newOutputLine(fragmentMessage:ProcessOutputStringFragment,line:String)=
		ProcessOutputLine(line,fragmentMessage.outputType,fragmentMessage.processID,
			fragmentMessage.ackRequired,fragmentMessage.callerContext)
	/**
	 * A buffered complete line is released to the recipient instead of passing the acknowledgement
	 * upstream; only an empty-of-lines buffer asks the underlying actor for more.
	 */
	private def receiveAck(ack:ProcessOutputAcknowledged):Unit =buffer(ack.streamType).indexOf('\n') match {
		case -1 ⇒
			if(outputToStringActor==ActorRef.noSender) parkedMessagesForOutputToStringActor:+=ack
			else outputToStringActor!ack
		case newLineIndex ⇒
			val completeLine=buffer(ack.streamType).substring(0,newLineIndex+1)
			modBuffer(ack.streamType)({(x:String)⇒x.substring(newLineIndex+1)})
			processOutputRecipient!ProcessOutputLine(completeLine,ack.streamType,ack.processID,true,lastCallerContext)
	}
	private def receiveProcessExited(msg:ProcessExited){
		// Unterminated remainders are flushed without a newline, standard error first, before the
		// exit is passed on.
		Seq(StandardErrorType,StandardOutputType) foreach { outType ⇒
			if(buffer(outType).nonEmpty){
				processOutputRecipient!ProcessOutputLine(buffer(outType),outType,msg.processID,false,msg.callerContext)
				modBuffer(outType)((x:String)⇒"")
			}
		}
		processOutputRecipient.tell(msg,sender)
		context.stop(self)
	}

	private var lastCallerContext:Any =()
	private var parkedMessagesForOutputToStringActor:Seq[Any]=Seq()
	private var outputToStringActor:ActorRef =ActorRef.noSender
}

private object OutputToLinesActor {
	def props(processOutputRecipient:ActorRef):Props =Props(new OutputToLinesActor(processOutputRecipient))
}
