/*
 * Runs process requests as watched child actors, at most maxConcurrentProcesses at a time, and
 * keeps extra start requests in a priority queue until a child ends. Messages for a running
 * process are routed through processID2child to its child. The reverse map child2processID lets a
 * Terminated message free the slot, which lets queued requests start. Shutdown mode answers every
 * queued and new request at once, and the actor stops when no children remain.
 */
package net.zalmelin.process_actor

import java.util.concurrent.TimeUnit

import akka.actor.{Actor, ActorRef, Props, Terminated}
import net.zalmelin.process_actor.ProcessServiceProtocol.Request._

import scala.collection.SortedSet
import scala.concurrent.duration.Duration

/** Runs processes as child actors, queueing start requests beyond a concurrency limit. */
class ProcessServiceActor(maxConcurrentProcesses:Int) extends Actor {
	private var child2processID = Map[ActorRef,Long]()
	private var nextProcessID = 0L
	private var nextQueueSequenceNumber = 0L
	private var processID2child = Map[Long,(ActorRef,StartProcess)]()
	/**
	 * Each entry is (request, arrival millis, sequence number, sender). The sequence number is
	 * unique, so no two entries compare equal and the SortedSet never drops a request as a
	 * duplicate.
	 */
	private var queue = SortedSet[(StartProcess,Long,Long,ActorRef)]()(ProcessServiceActor.queueOrdering)
	private var shutdownMode = false

	override def receive: Receive = {
		case msg:CloseProcessInput =>
			processID2child get msg.processID foreach (_._1 ! (sender, msg))

		case EnterShutdownMode =>
			shutdownMode = true
			queue foreach { case (msg, _, _, caller) => caller ! msg.responseForShutdownMode }
			queue = queue.empty
			// If children are still running, the actor stops later, in the Terminated branch, when
			// the last child ends.
			if (processID2child.isEmpty) context.stop(self)

		case msg:ProcessOutputAcknowledged =>
			processID2child get msg.processID foreach (_._1 ! ('from_service, msg))

		case msg:StartProcess =>
			if (shutdownMode) sender ! msg.responseForShutdownMode
			else if (processID2child.size>=maxConcurrentProcesses) {
				queue += ((msg, System.currentTimeMillis(), nextQueueSequenceNumber, sender))
				nextQueueSequenceNumber += 1
			} else spawnProcess(msg)

		case msg:TerminateProcess =>
			processID2child get msg.processID foreach (_._1 ! msg)

		case msg:WriteToProcess =>
			processID2child get msg.processID foreach (_._1 ! (sender, msg))

		case Terminated(child) =>
			child2processID get child foreach { processID =>
				processID2child -= processID
				child2processID -= child

				// In shutdown mode the queue is already empty, so the loop below does nothing.
				if (processID2child.isEmpty && shutdownMode) context.stop(self)
			}

			// While slots are free, requests that waited past their timeout are answered and the first
			// one still in time is started.
			while (processID2child.size < maxConcurrentProcesses && queue.nonEmpty) queue.headOption foreach { case(msg, waitingSince, _, caller) =>
				queue = queue.tail
				val waitDuration = Duration(System.currentTimeMillis() - waitingSince, TimeUnit.MILLISECONDS)
				// Example: a request queued 5000 ms ago with a 3 s timeout gets its timeout
				// response instead of a slot, and the loop goes on to the next entry.
				if (waitDuration>msg.options.timeout) caller ! msg.responseForTimeout
				else spawnProcess(msg)
			}
	}

	/**
	 * The counter gives each child a distinct ID. Watching the child makes its Terminated message
	 * clean up both maps.
	 */
	private def spawnProcess(request:StartProcess): Unit = {
		val processID = nextProcessID
		nextProcessID += 1
		val newChild = context.actorOf(ProcessActor.props(self,processID,request.spec,request.processOutputRecipient,request.callerContext,request.options))
		processID2child += processID → (newChild,request)
		child2processID += newChild → processID
		context.watch(newChild)
	}
}
object ProcessServiceActor {
	def props(maxConcurrentProcesses:Int):Props = Props(new ProcessServiceActor(maxConcurrentProcesses))

	// Higher priority first, then earlier arrival time, then lower sequence number.
	private val queueOrdering:Ordering[(StartProcess,Long,Long,ActorRef)] = Ordering fromLessThan {(a,b) ⇒
		// Example: priority 5 sorts before priority 2. At equal priority, the entry that arrived
		// at 1000 ms sorts before one that arrived at 1200 ms.
		val i = a._1.options.priority - b._1.options.priority
		if (i>0) true
		else if (i<0) false
		else {
			val l = a._2-b._2
			if (l<0) true
			else if (l>0) false
			else a._3-b._3<0
		}
	}
}
