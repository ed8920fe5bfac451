/*
 * Wraps one file so AWT clipboard or drag-and-drop transfers offer it as a Java file list.
 */
package name.dortalio.netmode.desktop

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.nio.file.Path

internal class SharedFileTransferable(file: Path) : Transferable {
    /**
     * The path is made absolute once at construction, so later working-directory changes do not
     * alter the list.
     */
    private val files = listOf(file.toAbsolutePath().toFile())

    override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.javaFileListFlavor

    override fun getTransferData(flavor: DataFlavor): Any =
        if (isDataFlavorSupported(flavor)) {
            files
        } else {
            throw UnsupportedFlavorException(flavor)
        }
}
