/*
 * Tests AskComputer: listing your computers, picking one, following a question to done, one
 * session per computer, and failures. load builds an account with Server (no agent), Laptop
 * (offline), Desk, an android phone and another person's computer, then signs in. The Gateway's
 * agent answers each input with "<label> read: <question>" and then session_completed, so ask
 * waits for the last turn to be done.
 */
package ai.telretix.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Gateway

class AskComputerTest : AppCase() {
    private lateinit var desk: String
    private lateinit var laptop: String

    /** Signed in with three computers of yours (the laptop offline), a phone, and someone else's computer. */
    private fun load() {
        computer("Server", "linux")
        laptop = computer("Laptop", "linux", "codex")
        // A seen time of 0 is more than 60 s old, so the Gateway reports Laptop offline.
        Gateway.nodes.getValue(laptop).seen = 0
        desk = computer("Desk", "macos", "codex", "claude")
        computer("Pixel", "android", "claude")
        // newKey defaults to Gateway.person, so switching it gives this one computer another
        // account.
        Gateway.person = "someone@example.com"
        computer("Theirs", "linux", "claude")
        Gateway.person = "you@example.com"
        signedIn()
        AskComputer.loadComputers()
        until { AskComputer.state.value.computers.isNotEmpty() }
    }

    private fun ask(text: String) {
        AskComputer.send(text)
        until { AskComputer.state.value.turns.lastOrNull()?.done == true }
    }

    @Test fun `load lists your computers online first and picks one with an agent`() {
        load()
        val s = AskComputer.state.value
        // The online computers, Server and Desk, come before the offline Laptop. The Gateway's
        // pool drops Pixel by its os and lists Theirs as shared, but neither is expected.
        assertEquals(listOf("Server", "Desk", "Laptop"), s.computers.map { it.name })
        // Desk offers codex and claude, and the expected agent is claude; no agents gives null.
        assertEquals(listOf(null, "claude", "codex"), s.computers.map { it.agent })
        // Desk is picked because Server has no agent and Laptop is offline.
        assertEquals(desk, s.pick)
        AskComputer.choose(laptop)
        AskComputer.loadComputers()
        // The pick is kept in prefs under "ask_pick" and survives a reload.
        until { prefs.getString("ask_pick", null) == laptop }
        assertEquals(laptop, AskComputer.state.value.pick)
    }

    @Test fun `a question is followed to done, and resumed at start`() {
        load()
        ask("What's on disk?")
        val turn = AskComputer.state.value.turns.single()
        assertEquals(Turn("What's on disk?", "Desk read: What's on disk?", 1, false, true), turn)
        assertEquals(desk, AskComputer.state.value.sessionOn)
        // A new start of App must bring the finished turn back.
        app.onCreate()
        until { AskComputer.state.value.turns == listOf(turn) }
    }

    @Test fun `another computer gets a new session, and new chat forgets it`() {
        load()
        ask("first")
        val first = AskComputer.state.value.sessionId
        ask("second")
        assertEquals(first, AskComputer.state.value.sessionId)
        assertEquals(2, AskComputer.state.value.turns.size)
        AskComputer.choose(Gateway.nodes.values.first { it.sent.getString("label") == "Server" }.id)
        ask("third")
        // Asking a different computer opens a new session and starts the turns afresh.
        assertNotEquals(first, AskComputer.state.value.sessionId)
        assertEquals(listOf("third"), AskComputer.state.value.turns.map { it.question })
        AskComputer.newChat()
        assertNull(AskComputer.state.value.sessionId)
        // newChat forgets the session but keeps the chosen computer.
        assertEquals("Server", AskComputer.state.value.picked?.name)
    }

    @Test fun `a failed send drops its turn and shows why`() {
        load()
        AskComputer.choose(laptop)
        // A blank question adds no turn, and this is checked at once without waiting.
        AskComputer.send("  ")
        assertTrue(AskComputer.state.value.turns.isEmpty())
        AskComputer.send("Are you there?")
        until { AskComputer.state.value.error != null }
        // The Gateway refuses the session with 409 "Laptop is offline."; that text is shown and
        // the pending turn is dropped.
        assertEquals("Laptop is offline.", AskComputer.state.value.error)
        assertTrue(AskComputer.state.value.turns.isEmpty())
    }
}
