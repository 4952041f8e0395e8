package app.di

import org.junit.Assert.assertSame
import org.junit.Assert.assertEquals
import org.junit.Test
import javax.inject.Provider

class DoubleCheckTest {
    @Test
    fun callsTheProviderOnceAndKeepsItsValue() {
        var calls = 0
        val lazy = DoubleCheck.of(Provider { calls++; Any() })
        val first = lazy.get()
        assertSame(first, lazy.get())
        assertEquals(1, calls)
    }
}
