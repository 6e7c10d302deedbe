package net.zalmelin.process_actor
import java.nio.charset.{Charset, CoderResult, CodingErrorAction}
import java.nio.{ByteBuffer, CharBuffer}

import akka.actor._
import net.zalmelin.process_actor.ProcessServiceProtocol.{Request, Response}
import net.zalmelin.process_actor.ProcessServiceProtocol.Response._
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.ProcessStreamType

/** Converts process output bytes to output strings sent to the specified recipient.
  *
  * @param processOutputRecipient The actor to send the newly created `ProcessOutputStringFragment` messages to.
  */
private class OutputToStringActor(processOutputRecipient:ActorRef, processActor:ActorRef) extends Actor {
	private val charBuffer=CharBuffer.allocate(512)
	// Bytes that are not valid in the charset are decoded to its replacement character.
	private val decoder=Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
		.onUnmappableCharacter(CodingErrorAction.REPLACE)
	// bytes of an incomplete character left over from the previous output fragment of each stream
	private var remainingBytes=Map[ProcessStreamType,ByteBuffer]() withDefaultValue ByteBuffer.allocate(0)

	def receive:Receive = {
		case ProcessOutput(bytes,streamType,processID,ackRequired,callerContext) ⇒
			val byteBuffer=ByteBuffer.allocate(remainingBytes(streamType).remaining+bytes.length)
			byteBuffer.put(remainingBytes(streamType)).put(bytes.toArray)
			// Rewind after the puts. Capacity equals the total length, so the limit already marks
			// the end.
			byteBuffer.position(0)

			val collectedString=new StringBuilder
			// Decoding with endOfInput false leaves a trailing incomplete character in byteBuffer
			// instead of reporting it malformed. OVERFLOW means the 512-char buffer filled, so it
			// is flushed and decoding continues.
			while ({decoder.decode(byteBuffer,charBuffer,false) match {
				case CoderResult.OVERFLOW ⇒
					collectedString.appendAll(charBuffer.array(),0,charBuffer.position())
					charBuffer.clear()
					true
				case CoderResult.UNDERFLOW ⇒
					collectedString.appendAll(charBuffer.array(),0,charBuffer.position())
					charBuffer.clear()
					// The undecoded tail is carried into the next fragment and prepended there.
					remainingBytes+=streamType→ByteBuffer.allocate(byteBuffer.remaining)
					remainingBytes(streamType).put(byteBuffer)
					remainingBytes(streamType).position(0)
					false
				case _ ⇒ ???
			}}) ()
			val bytesAsString=collectedString.toString()
			val stringFragmentMsg=ProcessOutputStringFragment(bytesAsString,streamType,processID,ackRequired,callerContext)
			processOutputRecipient.tell(stringFragmentMsg,sender)
		case m:ProcessExited ⇒
			processOutputRecipient.tell(m,sender)
			context.stop(self)

		case request:Request ⇒ processActor.tell(request,sender())
		// Using ! makes this actor the sender, not the original one.
		case response:Response ⇒ processOutputRecipient ! response
	}
}

private object OutputToStringActor {
	def props(processOutputRecipient:ActorRef, processActor:ActorRef):Props =
		Props(new OutputToStringActor(processOutputRecipient, processActor))
}
