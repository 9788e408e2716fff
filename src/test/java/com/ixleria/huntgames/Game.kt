/*
 * Starts stubs/game.py, reads its pid from the first line of output, and speaks a line protocol
 * with it. Each command line gets back one line of name, hex address and value triples. close ends
 * the process.
 */
package com.ixleria.huntgames

/** Runs the stand-in game of stubs/ and reads its values: name to (address, value). */
class Game : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/game.py").start()
    private val output = process.inputStream.bufferedReader()
    /**
     * Read during construction, so creating a Game blocks until the script prints its pid.
     */
    val pid = output.readLine().trim().toInt()

    fun send(command: String): Map<String, Pair<Long, String>> {
        process.outputStream.write("$command\n".toByteArray())
        process.outputStream.flush()
        // "int 0x7F00 42 float 0x7F04 2.5" gives "int" to (0x7F00 to "42") and "float" to (0x7F04
        // to "2.5"). Values stay text.
        return output.readLine().split(" ").chunked(3)
            .associate { (name, address, value) -> name to (address.removePrefix("0x").toLong(16) to value) }
    }

    fun address(name: String) = send("p").getValue(name).first

    fun value(name: String) = send("p").getValue(name).second

    override fun close() = process.destroy()
}
