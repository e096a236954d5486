// Stand-in for the Evotor SDK, written for this build: the command that closes the session with a Z report (see ReceiptCommands.closeSession).
package ru.evotor.framework.core.action.command.print_z_report_command

import android.content.Context
import ru.evotor.framework.core.IntegrationManagerCallback
import ru.evotor.framework.core.action.command.ReceiptCommands

class PrintZReportCommand {
    fun process(context: Context, callback: IntegrationManagerCallback) = ReceiptCommands.closeSession(context, callback)
}
