/*
 * Runs the command given as the program's arguments through a service built with props(1),
 * printing each output line with its stream and then the exit value. A printer actor is the output
 * recipient: ProcessStarted gives it the processID for a thread that copies standard input into
 * the process, and ProcessExited terminates the actor system, which ends the main thread's wait.
 */
package net.zalmelin.process_actor.example

import java.io.File

import akka.actor.{Actor, ActorSystem, Props}
import akka.util.ByteString
import net.zalmelin.process_actor.{ProcessServiceActor, ProcessSpec}
import net.zalmelin.process_actor.ProcessServiceProtocol.Request.{CloseProcessInput, StartProcess, WriteToProcess}
import net.zalmelin.process_actor.ProcessServiceProtocol.Response.{ProcessExited, ProcessOutputLine, ProcessStarted}
import net.zalmelin.process_actor.ProcessServiceProtocol.Utility.{ProcessOutputType, ProcessStartingOptions}

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/** Example: runs the command line given as arguments, prints its output lines with their stream, passes this
  * program's standard input on to it, and prints its exit value.
  */
object RunCommand extends App {
	val system = ActorSystem("example")
	val service = system.actorOf(ProcessServiceActor.props(1))
	val printer = system.actorOf(Props(new Actor {
		def receive = {
			case ProcessStarted(processID, _) ⇒
				// System.in.read blocks, so input is copied on its own thread; as a daemon, a read
				// still blocked does not keep the JVM alive after the system terminates.
				val copyStandardInput = new Thread(() ⇒ {
					val buffer = new Array[Byte](1024)
					Iterator.continually(System.in.read(buffer)).takeWhile(_ != -1) foreach { count ⇒
						// fromArray copies the count bytes read, so reusing the buffer does not
						// change a message already sent.
						service ! WriteToProcess(processID, ByteString.fromArray(buffer, 0, count))
					}
					// End of input (-1) closes the process's input.
					service ! CloseProcessInput(processID)
				})
				copyStandardInput.setDaemon(true)
				copyStandardInput.start()
			// Each line keeps its newline, except a final one without it, so print adds none.
			case ProcessOutputLine(line, streamType, _, _, _) ⇒ print(s"$streamType: $line")
			case ProcessExited(exitValue, _, _) ⇒
				println(s"exit value: $exitValue")
				context.system.terminate()
			case _ ⇒ // acknowledgements of writing and closing
		}
	}))
	service ! StartProcess(ProcessSpec(new File("."), args.head, args.tail), printer, "example",
		ProcessStartingOptions(ProcessOutputType.OutputLines))
	Await.result(system.whenTerminated, Duration.Inf)
}
