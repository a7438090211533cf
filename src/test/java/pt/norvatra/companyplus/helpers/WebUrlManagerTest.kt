package pt.norvatra.companyplus.helpers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pt.norvatra.companyplus.helpers.menu.MenuItem

class WebUrlManagerTest {

    private fun page(anchor: String) = MenuItem(anchor, anchor, null, "https://portal.example/$anchor")

    /** The page stack behind the back button: a reopened page goes on top once, the root page stays at the bottom. */
    @Test
    fun backStack() {
        val stack = WebUrlManager()
        val anchors = { stack.urlStack?.map { it.anchor } }
        listOf("home", "a", "b", "a", "home").forEach { stack.addToStack(page(it)) }
        assertEquals(listOf("home", "b", "a"), anchors())

        assertEquals("b", stack.popUlrFromStack()?.anchor)
        assertEquals("home", stack.popUlrFromStack()?.anchor)
        assertNull(stack.popUlrFromStack())

        stack.clearStackUntilFirstElement(page("home"))
        stack.addToStack(page("a"))
        assertEquals("a", stack.getLastStackElement()?.anchor)
        assertEquals("home", stack.getLastStackElement()?.anchor)
        assertEquals(listOf("home"), anchors())
    }
}
