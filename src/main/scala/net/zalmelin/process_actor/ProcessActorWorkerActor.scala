/*
 * Runs one external process built from a process spec and relays between it and the actor that
 * started it. Construction starts the process and creates three child actors: one writes to the
 * process's standard input, and two read its standard error and standard output. Incoming requests
 * are routed to the child that handles their stream type, keeping the original sender where
 * forwarded with tell. When both readers have terminated, it waits for the process and sends its
 * exit value to the starting actor, and it stops itself once its watched children are gone.
 */
package net.zalmelin.process_actor

import java.io.InputStream

import akka.actor._
import net.zalmelin.process_actor.ProcessServiceProtocol._

import scala.collection.JavaConverters._
import scala.concurrent.blocking

/** Manages an external process.  One instance per process. */
private class ProcessActorWorkerActor(
                                       /** The process actor that started the external process.  All information read from the process is
                                         * sent there. */
                                       processActor:ActorRef,
                                       /** ID of the process. */
                                       processID:Long,
                                       /** The process spec of the process to run. */
                                       processSpec:ProcessSpec,
                                       /** Options the process has been started with.  All readers will receive it together with read
                                         * information.
                                         */
                                       options:Utility.ProcessStartingOptions,
                                       /** A process starter-defined context object accompanying the process. */
                                       callerContext:Any) extends Actor {
  /**
   * The process starts while the actor is being constructed, so an exception from start() makes
   * creation of this actor fail.
   */
  private val process:Process= blocking {
    // The command comes first in the argument list; for example, command "ls" with parameters "-l"
    // gives the list ["ls", "-l"].
    val processBuilder= new java.lang.ProcessBuilder((processSpec.command +: processSpec.parameters).asJava)
    processBuilder.directory(processSpec.workingDirectory)
    processBuilder.start()
  }
  private val writeToProcessActor:ActorRef=
    context.actorOf(ProcessActorWriteToProcessActor.props(processActor, processID, process.getOutputStream))
  /**
   * The child's standard error stream goes to its own reader, which tags what it reads with the
   * stream type.
   */
  private val readStandardErrorActor:ActorRef= startInputReader(process.getErrorStream, Utility.ProcessStreamType.StandardErrorType)
  /**
   * The child's standard output arrives through getInputStream, which is named from the Java side
   * of the pipe.
   */
  private val readStandardOutputActor:ActorRef= startInputReader(process.getInputStream, Utility.ProcessStreamType.StandardOutputType)

  private def startInputReader(stream:InputStream, streamType:Utility.ProcessStreamType):ActorRef=
    context.actorOf(ProcessActorReadInputActor.props(processActor, stream, streamType, processID, options, callerContext))

  /**
   * A Set drops repeated entries, so this set holds the two reader actors.
   */
  private var activeChildren:Set[ActorRef]= Set(readStandardErrorActor, readStandardErrorActor, readStandardOutputActor)
  /**
   * This set shrinks as readers terminate, and the exit report is sent when it becomes empty.
   */
  private var readingChildren:Set[ActorRef]= Set(readStandardErrorActor, readStandardOutputActor)

  override def preStart():Unit = {
    super.preStart()
    // Watching the children in preStart means each one's stop reaches receive as a Terminated
    // message.
    activeChildren.foreach(context.watch)
  }

  def receive= {
    case m@Request.ContinueAfterReadingError(_, _, Utility.ProcessStreamType.StandardErrorType) ⇒
      readStandardErrorActor ! m
    case m@Request.ContinueAfterReadingError(_, _, Utility.ProcessStreamType.StandardOutputType) ⇒
      readStandardOutputActor ! m
    case m:Request.CloseProcessInput ⇒
      writeToProcessActor.tell(m, sender())
    case m:Request.WriteToProcess ⇒
      writeToProcessActor.tell(m, sender())
    case m:Request.ProcessOutputAcknowledged ⇒ m.streamType match {
      case Utility.ProcessStreamType.StandardErrorType ⇒
        readStandardErrorActor.tell(m, sender())
      case Utility.ProcessStreamType.StandardOutputType ⇒
        readStandardOutputActor.tell(m, sender())
    }
    case m@Request.TerminateAfterReadingError(_, Utility.ProcessStreamType.StandardErrorType) ⇒
      readStandardErrorActor ! m
    case m@Request.TerminateAfterReadingError(_, Utility.ProcessStreamType.StandardOutputType) ⇒
      readStandardOutputActor ! m
    case Terminated(child) ⇒
      activeChildren-= child

      if (readingChildren(child)) {
        readingChildren-= child
        if (readingChildren.isEmpty) {
          // waitFor blocks this actor until the process has exited, so exitValue() on the next
          // line does not throw.
          blocking { process.waitFor() }
          processActor ! (('exited, process.exitValue()))
        }
        if (activeChildren(writeToProcessActor)) writeToProcessActor ! 'exit
      }
      if (activeChildren.isEmpty) context.stop(self)
      if (activeChildren.isEmpty && !process.isAlive) context.stop(self)
    case Request.TerminateProcess(_, forcibly) ⇒
      // Depending on the forcibly flag, the request calls either destroyForcibly() or destroy() on
      // the process.
      if (forcibly) process.destroyForcibly() else process.destroy()
  }
}

private object ProcessActorWorkerActor {
  /**
   * Props wraps the constructor, so the process starts only when the actor is created from these
   * Props.
   */
  def props(processActor:ActorRef, processID:Long, processSpec:ProcessSpec,
            options:Utility.ProcessStartingOptions, callerContext:Any):Props=
    Props(new ProcessActorWorkerActor(processActor, processID, processSpec, options, callerContext))
}
