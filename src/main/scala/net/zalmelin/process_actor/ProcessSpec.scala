package net.zalmelin.process_actor

import java.io.File

/** Job description for starting a process.  Basically, what a shell gives to the OS.
  *
  * @param workingDirectory The directory to start the process in
  * @param command          The command to execute
  * @param parameters       Any parameters to pass (if any)
  */
case class ProcessSpec(workingDirectory:File,command:String,parameters:Seq[String])
