package net.zalmelin.process_actor

import akka.actor._

import scala.collection.immutable.Set

private object ProcessActor {
   def props(
      parentService:ActorRef, processID:Long, processSpec:ProcessSpec,
      processOutputRecipient:ActorRef, callerContext:Any,
      options:ProcessServiceProtocol.Utility.ProcessStartingOptions
   ):Props =
      Props(new ProcessActor(parentService, processID, processSpec, processOutputRecipient, callerContext, options))
}

/** An actor that manages an external process as a child process.
  *
  * It uses [[net.zalmelin.process_actor.ProcessActorWorkerActor]] to perform the actual tasks (it is the worker’s
  * parent), but does interface work and output transformation (raw output → strings, raw output → lines).
  *
  * @param processOutputRecipient The output recipient as defined by the [[net.zalmelin.process_actor.ProcessServiceActor]].
  * @param parentService          The service instance that requested the process be created.
  * @param processID              The ID assigned by the service instance. This is not an OS process ID.
  * @param processSpec            The details about the process to be created.
  * @param callerContext          The caller context passed to the [[net.zalmelin.process_actor.ProcessServiceActor]] upon
  *                               request. This actor will not send any messages to the context actor. It is merely there
  *                               to be passed on in acknowledgements. It can be used by the recipient to tie messages
  *                               to requests.
  * @param options                Options for how messages will be sent to the output recipient. See
  *                               [[net.zalmelin.process_actor.ProcessServiceProtocol.Utility.ProcessStartingOptions]]
  *                               for details.
  */
private class ProcessActor(
   parentService:ActorRef, processID:Long, processSpec:ProcessSpec, processOutputRecipient:ActorRef, callerContext:Any,
   options:ProcessServiceProtocol.Utility.ProcessStartingOptions
) extends Actor {
   import ProcessServiceProtocol._

   /** Recipient for [[net.zalmelin.process_actor.ProcessServiceProtocol.Request.ProcessOutputAcknowledged]] messages
     * sent by the recipient of something that we emitted.
     */
   private var ackFromServiceRecipient:ActorRef = processOutputRecipient
   /** Recipient for [[net.zalmelin.process_actor.ProcessServiceProtocol.Response.ProcessOutput]] messages sent by
     * the worker actor.
     */
   private var rawBytesOutputRecipient:ActorRef = processOutputRecipient
   private val workerActor:ActorRef = context.actorOf(ProcessActorWorkerActor.props(self, processID, processSpec, options, callerContext))
   private var activeChildren:Set[ActorRef] = Set(workerActor)

   /** Put the process in motion. */
   override def preStart():Unit = {
      super.preStart()
      // Pipeline setup runs as a message in receive, not here. ProcessStarted is sent only once
      // the transformation chain is in place.
      self ! 'start_process
      // Watching an actor that has already stopped still yields Terminated, so registering after
      // the message send loses nothing.
      context.watch(workerActor)
   }

   def receive:Receive = {
      case req:Request.ContinueAfterReadingError ⇒
         workerActor ! req

      case output:Response.ProcessOutput ⇒ rawBytesOutputRecipient ! output

      case ack:Request.ProcessOutputAcknowledged ⇒ workerActor.tell(ack, sender())

      // This actor stops only after the worker and every transformer child have terminated.
      case Terminated(child) ⇒
         activeChildren -= child
         if(activeChildren.isEmpty) context.stop(self)

      case readingError:Response.ProcessOutputReadingError ⇒ processOutputRecipient ! readingError

      case req:Request.TerminateAfterReadingError ⇒
         workerActor ! req

      case req:Request.TerminateProcess ⇒ workerActor.tell(req, sender())

      // The tuple carries the service so the worker sees it as the sender.
      case (processService:ActorRef, req:Request.WriteToProcess) ⇒ workerActor.tell(req, processService)

      // Also routed through the chain, so the exit notice follows output already queued there.
      case ('exited, exitValue:Int) ⇒ rawBytesOutputRecipient ! Response.ProcessExited(exitValue, processID, callerContext)

      // If a transformation actor holds output back, the acknowledgement goes to it. Otherwise it
      // is resent to self, and the ProcessOutputAcknowledged case hands it to the worker with self
      // as sender.
      case ('from_service, ack:Request.ProcessOutputAcknowledged) ⇒
         if(ackFromServiceRecipient!=processOutputRecipient) ackFromServiceRecipient ! ack
         else self ! ack

      case (processService:ActorRef, req:Request.CloseProcessInput) ⇒ workerActor.tell(req, processService)

      case 'start_process ⇒
         options.processOutputType match {
            case Utility.ProcessOutputType.OutputLines ⇒
               // Set up to split output into lines.
               val toLinesActor = context.actorOf(OutputToLinesActor.props(processOutputRecipient))
               val toStringActor = context.actorOf(OutputToStringActor.props(toLinesActor, self))
               rawBytesOutputRecipient = toStringActor
               ackFromServiceRecipient = toLinesActor

               activeChildren ++= Set(toLinesActor, toStringActor)
               context.watch(toLinesActor)
               context.watch(toStringActor)

            case Utility.ProcessOutputType.OutputStringFragments ⇒
               // Set up to decode output to strings.
               val toStringActor = context.actorOf(OutputToStringActor.props(processOutputRecipient, self))
               rawBytesOutputRecipient = toStringActor
               // Same actor as toStringActor, since rawBytesOutputRecipient was just set to it.
               ackFromServiceRecipient = rawBytesOutputRecipient

               activeChildren += toStringActor
               context.watch(toStringActor)

            case _ ⇒ // no transformation necessary
         }
         // Sent through the chain, not straight to the recipient, so it passes the same
         // transformers as the output that follows.
         rawBytesOutputRecipient ! Response.ProcessStarted(processID, callerContext)
   }
}
