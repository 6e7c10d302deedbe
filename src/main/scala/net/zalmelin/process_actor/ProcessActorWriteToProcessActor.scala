package net.zalmelin.process_actor

import java.io.{IOException, OutputStream}

import akka.actor.{Actor, ActorRef, Props}

import scala.concurrent.blocking

private object ProcessActorWriteToProcessActor {
   def props(processActor:ActorRef,processID:Long,outputStream:OutputStream):Props =
      Props(new ProcessActorWriteToProcessActor(processActor,processID,outputStream))
}

/** Writes to the standard input of the process.  Accepts a [[ProcessServiceProtocol.Request.WriteToProcess]] message, a [[ProcessServiceProtocol.Request.CloseProcessInput]] message, and an ‘exit’ message (which causes the actor to terminate).
  *
  * @param processActor The [[ProcessActor]] corresponding to this actor
  */
private class ProcessActorWriteToProcessActor(processActor:ActorRef,processID:Long,outputStream:OutputStream) extends Actor {
   def receive = {
      case rq@ProcessServiceProtocol.Request.CloseProcessInput(_) ⇒ outputStream.close(); sender ! rq.responseForClosed
      case rq@ProcessServiceProtocol.Request.WriteToProcess(_, bytes) ⇒
         try {
            // Flushing means the acknowledgement is sent only after the bytes have left this
            // stream's buffer; blocking lets the dispatcher compensate for the stalled thread.
            blocking { outputStream.write(bytes.toArray) ; outputStream.flush() }
            sender ! rq.responseForAcknowledged
         }
         catch { case ex:IOException ⇒ sender ! rq.responseForIOException(ex) }
      // This stops only this writer actor; it does not close the output stream.
      case 'exit ⇒ context.stop(self)
}  }
