/*
 * Drives CurrencyConverterActivity under Robolectric through its keypad, currency selector, swap
 * button and lifecycle, with exchange rates served over HTTP. The converter takes its rates
 * address from the system property neocalc.rates.url. Each test therefore first either starts a
 * local HttpServer with a fixed JSON body or points the property at a port where nothing listens.
 * The fetch finishes off the main thread, so tests that need rates poll the "Last Synced" label
 * while running the main looper. Opening a second converter with open() shows what the first one
 * stored.
 */
package com.telnonor.neocalc

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CurrencyConverterActivityTest {

    /**
     * Null until serveRates runs; stopServer stops it after each test.
     */
    private var server: HttpServer? = null
    /**
     * Opened by the test's own countDown or by stopServer; until then a held request waits on it
     * for at most five seconds.
     */
    private val served = CountDownLatch(1)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Keypad characters mapped to button ids: 'd' is the double-zero key, '<' backspace and 'C'
     * clear.
     */
    private val keys = mapOf('0' to R.id.btn_0, '1' to R.id.btn_1, '2' to R.id.btn_2, '5' to R.id.btn_5,
        '9' to R.id.btn_9, '.' to R.id.btn_dot, 'd' to R.id.btn_00, '<' to R.id.btn_back, 'C' to R.id.btn_ac)

    /** Serves a rates file on 127.0.0.1 and points the converter at it; [hold] keeps the answer back. */
    private fun serveRates(json: String, hold: Boolean = false) {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/currencies/usd.json") { exchange ->
                if (hold) served.await(5, TimeUnit.SECONDS)
                val body = json.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The converter is opened only after this, so its fetch goes to this server.
        System.setProperty("neocalc.rates.url", "http://127.0.0.1:${server!!.address.port}/v1/currencies/usd.json")
    }

    private fun nothingListening() {
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // so the converter's fetch should find nothing listening.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("neocalc.rates.url", "http://127.0.0.1:$port/v1/currencies/usd.json")
    }

    @After
    fun stopServer() {
        // Releases any request still held, so the handler thread finishes instead of waiting out
        // its five seconds.
        served.countDown()
        server?.stop(0)
    }

    /**
     * Rates are per dollar: with 1 USD = 0.5 EUR = 0.25 GBP, 10 EUR converts to 10 ÷ 0.5 × 0.25 =
     * 5 GBP.
     */
    private val rates = """{"date": "2026-01-02", "usd": {"eur": 0.5, "gbp": 0.25, "jpy": 100}}"""

    /** Opens the converter from MainActivity's menu, as a user does. */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(CurrencyConverterActivity::class.java,
        intent ?: launch(MainActivity::class.java).pickMenu(R.id.menu_converter)).setup()

    private fun CurrencyConverterActivity.type(text: String) = text.forEach { click(keys.getValue(it)) }

    private fun CurrencyConverterActivity.synced() = findViewById<TextView>(R.id.tvLastSynced).text.toString()

    private fun CurrencyConverterActivity.awaitFetch() {
        // Tries up to 250 times at 20 ms, about five seconds, running the main looper each round
        // so a posted fetch result can land; it returns as soon as the label leaves its
        // placeholder and never fails by itself, leaving that to the assertions that follow.
        for (i in 1..250) { if (synced() != "Last Synced: --") return; Thread.sleep(20); idle() }
    }

    private fun CurrencyConverterActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Seeds the pair the converter restores when it opens; commit writes synchronously, so the
     * next activity sees it.
     */
    private fun lastPair(source: String, target: String) = context.getSharedPreferences("currency_prefs", Context.MODE_PRIVATE)
        .edit().putString("last_source", source).putString("last_target", target).commit()

    @Test
    fun keypadBuildsTheAmountUpToTwelveCharacters() {
        nothingListening()
        val a = open().get()
        // 1, double zero, dot and 5 give "100.5"; the LED holds "source|target", and the target
        // stays 0 because no rates have arrived.
        a.type("1d.5")
        assertEquals("100.5|0", a.led(R.id.ledView))
        // The second dot is ignored, so the two backspaces remove the 5 and the dot.
        a.type(".<<")
        assertEquals("100|0", a.led(R.id.ledView))
        // Backspacing past the last digit leaves 0, not an empty amount.
        a.type("<<<<")
        assertEquals("0|0", a.led(R.id.ledView))
        // Thirteen nines are typed and the thirteenth is dropped at the twelve-character limit.
        a.type("9999999999999")
        assertEquals("999999999999|0", a.led(R.id.ledView))
        a.type("C")
        assertEquals("0|0", a.led(R.id.ledView))
    }

    @Test
    fun convertsWithTheFetchedRatesAndShowsZeroBeforeThem() {
        // Held, so the activity opens and takes input before any rates reach it.
        serveRates(rates, hold = true)
        lastPair("EUR", "GBP")
        val a = open().get()
        a.type("10")
        assertEquals("10|0", a.led(R.id.ledView))
        served.countDown()
        a.awaitFetch()
        // Once rates arrive, the amount already typed is converted: 10 EUR gives 5 GBP through the
        // dollar.
        assertEquals("10|5", a.led(R.id.ledView))
        assertEquals("Last Synced: 2026-01-02", a.synced())
        // With the server gone, a fresh converter must still show the earlier sync date, so the
        // date is expected to be restored from storage rather than fetched again.
        server!!.stop(0)
        nothingListening()
        assertEquals("Last Synced: 2026-01-02", open().get().synced())
    }

    @Test
    fun aFailedFetchLeavesZeroNoSyncDateAndNoHistory() {
        nothingListening()
        val controller = open()
        val a = controller.get()
        a.type("10")
        // Gives the failing fetch time to finish before checking that nothing changed.
        settle(25)
        assertEquals("10|0", a.led(R.id.ledView))
        assertEquals("Last Synced: --", a.synced())
        // Pausing is where a conversion gets saved; with the target still 0 nothing is stored.
        controller.pause()
        assertEquals(0, CalculationHistory.getCurrencyHistory(a).size)
    }

    @Test
    fun aCodeMissingFromTheRatesCountsAsOneDollar() {
        serveRates(rates)
        // CHF is missing from the served rates; counted as one dollar, 10 CHF is 10 USD, which is
        // 5 EUR.
        lastPair("CHF", "EUR")
        val a = open().get()
        a.awaitFetch()
        a.type("10")
        assertEquals("10|5", a.led(R.id.ledView))
    }

    @Test
    fun selectorListsFavouritesFirstSearchesStarsAndPicks() {
        nothingListening()
        val a = open().get()
        a.click(R.id.sourceContainer)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val list = sheet.findViewById<RecyclerView>(R.id.rvCurrencies)!!
        fun codes(): List<String> {
            // Rows exist only after layout, so the list is laid out tall before the codes are
            // read.
            list.layOut(2000)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvCurrencyCode).text.toString() }
        }
        // Favourites EUR, GBP, INR and USD come first, sorted, then every other currency in
        // alphabetical order.
        assertEquals(listOf("EUR", "GBP", "INR", "USD", "AED", "AUD", "BRL", "CAD", "CHF", "CNY", "JPY", "KRW",
            "MXN", "RUB", "SAR", "ZAR"), codes())
        // The search matches a currency's name as well as its code: "yen" finds JPY.
        sheet.findViewById<EditText>(R.id.etSearch)!!.setText("yen")
        assertEquals(listOf("JPY"), codes())
        // Starring JPY in the filtered list makes it a favourite; with the search cleared it sorts
        // among the favourites into fourth place, before USD.
        list.getChildAt(0).findViewById<View>(R.id.ivFavorite).performClick()
        sheet.findViewById<EditText>(R.id.etSearch)!!.setText("")
        assertEquals("JPY", codes()[3])
        // Picking a row sets the source currency and closes the sheet.
        list.getChildAt(3).performClick()
        idle()
        assertEquals("JPY", a.text(R.id.tv_source_currency))
        assertFalse(sheet.isShowing)
        val again = open().get()
        // Reopening restores JPY with the untouched EUR target, and the starred JPY is now among
        // the stored favourites.
        assertEquals("JPY" to "EUR", again.text(R.id.tv_source_currency) to again.text(R.id.tv_target_currency))
        assertEquals(setOf("USD", "EUR", "GBP", "INR", "JPY"), again.favorites)
    }

    @Test
    fun swapExchangesTheCurrenciesAndThePairSurvivesReopening() {
        nothingListening()
        val a = open().get()
        // The default pair is USD to EUR, so swapping gives EUR to USD.
        a.click(R.id.swapBtn)
        assertEquals("EUR" to "USD", a.text(R.id.tv_source_currency) to a.text(R.id.tv_target_currency))
        val again = open().get()
        assertEquals("EUR" to "USD", again.text(R.id.tv_source_currency) to again.text(R.id.tv_target_currency))
    }

    @Test
    fun leavingSavesTheConversionOnceAndNeverAZeroAmount() {
        serveRates(rates)
        val controller = open()
        val a = controller.get()
        a.awaitFetch()
        a.type("10")
        // Two pause and resume rounds must save the conversion only once; 10 USD at 0.5 gives 5
        // EUR.
        controller.pause().resume().pause().resume()
        val history = CalculationHistory.getCurrencyHistory(a)
        assertEquals(listOf("10 USD" to "5 EUR"), history.map { it.expression to it.result })
        // Cleared to 0, a further pause adds no entry.
        a.type("C")
        controller.pause()
        assertEquals(1, CalculationHistory.getCurrencyHistory(a).size)
    }

    @Test
    fun theThreeExtrasFromHistoryRestoreAmountAndCurrencies() {
        nothingListening()
        // The same three extras the history screen sends when a conversion is tapped.
        val intent = Intent(context, CurrencyConverterActivity::class.java)
            .putExtra("extra_source_amount", "25").putExtra("extra_source_currency", "GBP")
            .putExtra("extra_target_currency", "JPY")
        val a = open(intent).get()
        assertEquals("GBP" to "JPY", a.text(R.id.tv_source_currency) to a.text(R.id.tv_target_currency))
        // The amount is restored, and the target stays 0 because nothing is listening for the
        // rates fetch.
        assertEquals("25|0", a.led(R.id.ledView))
    }
}
