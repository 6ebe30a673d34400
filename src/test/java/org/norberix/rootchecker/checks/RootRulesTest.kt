/*
 * Tests the parts the root check is built from (FileInfoParser, ToolFinder, RootExecutor and
 * ToolSelection) with real files in a temporary directory and real shells, with root use turned
 * off. It reuses sh, pathDirs and onPath from RootInfoTest.kt to compute expected values. JUnit
 * makes a new instance for each test, so each test gets its own directory and finder. cleanUp then
 * closes every RootShell shell and deletes the directory, so neither shells nor files carry over
 * to the next test.
 */
package org.norberix.rootchecker.checks

import com.stericson.RootShell.RootShell
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The rules the root check rests on, fed with real files through real shells. */
@RunWith(RobolectricTestRunner::class)
class RootRulesTest {
    private val dir = Files.createTempDirectory("rootrules").toFile()
    /**
     * With root mode off, the finder's lookups run in a plain shell, without su.
     */
    private val finder = ToolFinder().apply { setRootMode(false) }

    @After
    fun cleanUp() {
        RootShell.closeAllShells()
        dir.deleteRecursively()
    }

    /**
     * chmod is run through the shell so modes with setuid, setgid or sticky bits, such as "4755",
     * can be set. The file gets content "x" so that it is not empty.
     */
    private fun file(name: String, mode: String) = File(dir, name).also { it.writeText("x"); sh("chmod $mode $it") }

    /**
     * Gathers one parse into a single list for a one-line comparison. The result is null when no
     * entry was parsed.
     */
    private fun FileInfoParser.read() = fileEntry?.let {
        listOf(it.type, it.userPermissions, it.groupPermissions, it.otherPermissions, it.symlink, it.permissions, "$ownerName:$groupName")
    }

    @Test
    fun fileInfoParserReadsLsListings() {
        val owner = sh("stat -c %U:%G $dir")
        // With setuid, the user execute place shows "s", and the numeric permissions are 4755.
        assertEquals(listOf("-", "rws", "r-x", "r-x", "", 4755, owner), FileInfoParser(finder, file("suid", "4755").path).read())
        assertEquals(listOf("-", "rwx", "--s", "---", "", 2710, owner), FileInfoParser(finder, file("sgid", "2710").path).read())
        // The sticky bit shows as "t" in the others' execute place.
        assertEquals(listOf("-", "rwx", "rwx", "rwt", "", 1777, owner), FileInfoParser(finder, file("sticky", "1777").path).read())
        // The mode is read as decimal digits, so 0640 becomes 640.
        assertEquals(listOf("-", "rw-", "r--", "---", "", 640, owner), FileInfoParser(finder, file("plain", "640").path).read())
        sh("ln -s $dir/suid $dir/link")
        // A symlink is parsed as type "l" with its target. Its mode is 777 because ls lists the
        // link itself.
        assertEquals(listOf("l", "rwx", "rwx", "rwx", "$dir/suid", 777, owner), FileInfoParser(finder, "$dir/link").read())

        // Not listings: an ls error (stderr only), a directory's "total 0", a FIFO's type 'p'.
        File(dir, "emptydir").mkdir()
        sh("mkfifo $dir/fifo")
        // Each of these inputs leaves both the entry and the owner null.
        for (name in listOf("missing", "emptydir", "fifo")) {
            val parser = FileInfoParser(finder, "$dir/$name")
            assertNull(name, parser.fileEntry)
            assertNull(name, parser.ownerName)
        }
    }

    @Test
    fun toolFinderMatchRules() {
        // nanoTime makes a name that no existing file has.
        val name = "rootrules-" + System.nanoTime()
        // /sbin is left out because the finder stops there before searching PATH.
        val pathDir = pathDirs.map(::File).first { it.isDirectory && it.canWrite() && it.canonicalPath != File("/sbin").canonicalPath }
        val inPath = File(pathDir, name)
        val link = File(pathDir, "$name-link")
        val inSbin = File("/sbin", "$name-sbin")
        try {
            // A name that is found nowhere gives an empty list, not null.
            assertEquals(emptyList<String>(), finder.findFiles(name))
            // Found through PATH: stat's "File: <path>" line, one entry for each PATH entry holding it.
            inPath.writeText("x")
            assertEquals(onPath(name), finder.findFiles(name))
            // A symlink: stat prints "File: <path> -> <target>".
            sh("ln -s $inPath $link")
            assertEquals(onPath("$name-link"), finder.findFiles("$name-link"))
            // Found in a fixed directory (/sbin/): PATH is not searched then, though it lists /sbin too.
            inSbin.writeText("x")
            // Only the fixed-directory path is returned, even though PATH also lists /sbin.
            assertEquals(listOf("/sbin/$name-sbin"), finder.findFiles("$name-sbin"))
        } finally {
            inPath.delete()
            link.delete()
            inSbin.delete()
        }
    }

    @Test
    fun executorAnswersOnceItsShellHasEnded() {
        val executor = RootExecutor().apply { setUseRoot(false) }
        // Each command runs off the test thread with a 10-second limit, so a hang fails the test
        // instead of stalling it.
        val run = { cmd: String -> CompletableFuture.supplyAsync { executor.execute(cmd) }.get(10, TimeUnit.SECONDS) }
        assertEquals(listOf("x"), run("echo x").stdout)
        // After the shell is closed, execute reports failure instead of blocking.
        executor.shell.close()
        assertFalse(run("echo x").success)
    }

    @Test
    fun toolSelectionMaskAndText() {
        val tools = ToolSelection(finder)
        assertEquals(0 to "", tools.selectionMask to tools.describe())
        // An empty list and a null both add nothing, so only toolbox counts, with mask 4.
        tools.addTool(ToolSelection.TOOL_BOX, listOf(file("toolbox", "755").path))
                .addTool(ToolSelection.TOY_BOX, emptyList())
                .addTool(ToolSelection.BUSY_BOX, null)
        assertEquals(4 to "toolbox", tools.selectionMask to tools.describe())
        tools.addTool(ToolSelection.BUSY_BOX, listOf(file("busybox", "4750").path, "$dir/second"))
        // Adding busybox brings the mask from 4 to 5, so busybox is bit 1 and toolbox is bit 4.
        // Adding toybox then gives 7, so toybox is bit 2.
        assertEquals(5 to "busybox\ntoolbox", tools.selectionMask to tools.describe())
        // A toybox path that does not exist still sets its bit. Its permissions stay empty because
        // no listing is read.
        tools.addTool(ToolSelection.TOY_BOX, listOf("$dir/missing"))
        assertEquals(7 to "busybox\ntoybox\ntoolbox", tools.selectionMask to tools.describe())
        // A tool's permissions and owner come from its first path.
        val busybox = tools.busyBoxTool!!
        assertEquals(listOf("$dir/busybox", "$dir/second"), busybox.paths)
        // Mode 4750 is shown as "rwsr-x---", and the owner comes from the first path only.
        assertEquals("rwsr-x---" to sh("stat -c %U:%G $dir/busybox"), busybox.permissions to busybox.ownerGroup)
        assertEquals("", tools.toyboxTool!!.permissions)
    }
}
