/*
 * Tests BlePrinterModule and the shared PrintfManager over Robolectric's Bluetooth shadows and the
 * stub PrinterInstance. It covers connecting, a failed connect, reopening the saved bonded
 * printer, disconnecting, and the bytes sent for a receipt. Results arrive asynchronously, either
 * as one "ble_connect" event on the React emitter, read by event(), or as bytes on the shadow
 * socket's sink, read by readPage(). Because the manager and context outlive each test, setUp
 * first closes any printer left open and clears the emitter's calls. tearDown closes the static
 * mock of Arguments that setUp opens.
 */
package com.cyrano.modules.bleprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cyrano.JsSide;
import com.cyrano.MainApplication;
import com.cyrano.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlePrinterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GBK = Charset.forName("GBK");

    // PrintfManager keeps the first React context of the process: every test here shares it.
    private static JsSide js;

    private final Application application = RuntimeEnvironment.getApplication();
    private MockedStatic<Arguments> arguments;
    private BlePrinterModule module;
    private PrintfManager manager;
    private BluetoothDevice printer;

    @Before
    public void setUp() throws Exception {
        // Made once and kept static, so every test's module works with the context PrintfManager
        // already holds.
        if (js == null) {
            js = new JsSide((MainApplication) application);
        }
        module = js.module("BlePrinter");
        manager = PrintfManager.getInstance(js.context);
        // Event payloads come from Arguments.createMap, and returning a JavaOnlyMap lets event()
        // cast and read them. The static mock is bound to this thread, so it must be closed in
        // tearDown or the next test's mockStatic on the same class fails.
        arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        // Without this permission the stub's connect throws SecurityException, which it reports as
        // a failed connection.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The tests rely on this device handing back the module's own socket from socket(), so
        // they can check its state and read its output.
        printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("PT-210");
        // Each test begins with the printer of the test before closed.
        if (manager.mPrinter != null || module.isConnect()) {
            module.disConnect();
            // Closing completes asynchronously, so the test polls until neither the manager nor
            // the module holds a printer.
            JsSide.waitFor(() -> manager.mPrinter == null && !module.isConnect());
        }
        // Drops emissions from earlier tests and from the disconnect above, so event() sees only
        // this test's.
        clearInvocations(js.emitter);
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    private JavaOnlyMap event() throws Exception {
        // Waits for any emitter call. verify then defaults to exactly one call, so a second
        // "ble_connect" emission, or none at all, fails the test.
        JsSide.waitFor(() -> !mockingDetails(js.emitter).getInvocations().isEmpty());
        ArgumentCaptor<Object> captor = ArgumentCaptor.forClass(Object.class);
        verify(js.emitter).emit(eq("ble_connect"), captor.capture());
        return (JavaOnlyMap) captor.getValue();
    }

    private BluetoothSocket socket() throws Exception {
        return printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    /**
     * Reads what the printer is sent up to the blank lines that end each page.
     */
    private static String readPage(InputStream sink) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Polls the sink one byte at a time for up to ten seconds and stops once the text ends in
        // four newlines. On timeout, whatever arrived is returned and the assertions fail on it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !bytes.toString(GBK).endsWith("\n\n\n\n"); ) {
            if (sink.available() > 0) {
                bytes.write(sink.read());
            } else {
                Thread.sleep(10);
            }
        }
        // Strips ESC followed by @ or 2, ESC a or ESC E plus one byte, and GS ! plus one byte, so
        // each line holds only printed text whose width can be measured.
        return bytes.toString(GBK).replaceAll("\u001b[@2]|\u001b[aE].|\u001d!.", "");
    }

    private static int columns(String line) {
        // GBK uses one byte per ASCII character and two per Chinese character, which the checks
        // count as columns: "可乐 G01" is 4 + 1 + 3 = 8.
        return line.getBytes(GBK).length;
    }

    private static String lineWith(String text, String page) {
        for (String line : page.split("\n")) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void connectReportsAndSavesThePrinter() throws Exception {
        List<String> told = new ArrayList<>();
        PrintfManager.BluetoothChangLister listener = (name, address) -> told.add(name + " " + address);
        manager.addBluetoothChangLister(listener);
        try {
            module.connect(ADDRESS);
            JavaOnlyMap event = event();
            assertEquals(101, event.getInt("code"));
            assertEquals(ADDRESS, event.getString("data"));
            assertEquals("PT-210" + application.getString(R.string.connection_success), event.getString("message"));
            assertEquals("PT-210", SharedPreferencesManager.getBluetoothName(manager.context));
            assertEquals(ADDRESS, SharedPreferencesManager.getBluetoothAddress(manager.context));
            // The listener hears exactly one change, with the name and address. It is removed in
            // finally because the manager outlives the test.
            assertEquals(List.of("PT-210 " + ADDRESS), told);
            assertTrue(module.isConnect());
            assertFalse(module.isCONNECTING());
        } finally {
            manager.removeBluetoothChangLister(listener);
        }
    }

    @Test
    public void connectToAnUnreachablePrinterFails() throws Exception {
        // Closing the device's socket first makes the stub's socket.connect fail, so the failure
        // code 102 is emitted.
        socket().close();
        module.connect(ADDRESS);
        JavaOnlyMap event = event();
        assertEquals(102, event.getInt("code"));
        assertEquals(application.getString(R.string.connection_fail), event.getString("message"));
        JsSide.waitFor(() -> manager.mPrinter == null);
        assertFalse(module.isConnect());
    }

    @Test
    public void defaultConnectionReopensTheSavedBondedPrinter() throws Exception {
        SharedPreferencesManager.saveBluetoothAddress(manager.context, null);
        module.defaultConnection();
        // Runs any work posted to the main looper, so an emission it would cause happens before no
        // interaction is verified.
        ShadowLooper.idleMainLooper();
        verifyNoInteractions(js.emitter);
        assertNull(manager.mPrinter);

        SharedPreferencesManager.saveBluetoothName(manager.context, "PT-210");
        SharedPreferencesManager.saveBluetoothAddress(manager.context, ADDRESS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Of the two bonded devices, only the one whose address was saved must be connected.
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("66:77:88:99:AA:BB"), printer));
        module.defaultConnection();
        JavaOnlyMap event = event();
        assertEquals(101, event.getInt("code"));
        assertEquals(ADDRESS, event.getString("data"));
        assertTrue(socket().isConnected());
    }

    @Test
    public void disConnectClosesTheSocket() throws Exception {
        module.connect(ADDRESS);
        event();
        assertTrue(socket().isConnected());
        module.disConnect();
        JsSide.waitFor(() -> manager.mPrinter == null);
        assertFalse(socket().isConnected());
        assertFalse(module.isConnect());
    }

    @Test
    public void printfPageLaysOutTheReceiptOnBothPaperWidths() throws Exception {
        module.connect(ADDRESS);
        event();
        // One sink serves both pages: readPage consumes the first page up to its trailing
        // newlines, so the next read starts at the second.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        JavaOnlyArray header = JavaOnlyArray.of(JavaOnlyMap.of("name", "单号", "value", "XS-001"),
                JavaOnlyMap.of("name", "件数", "value", 5));
        JavaOnlyArray goods = JavaOnlyArray.of(
                JavaOnlyMap.of("Name", "可乐", "SpecValue", "500ml", "GoodsCode", "G01", "BarCode", "6901",
                        "PackageSpec", "24瓶", "AuxPrice", 12.5, "AuxSalesIntegral", 30, "AuxQty", 2.0,
                        "AuxUnit", "箱", "Payables", 25.0),
                JavaOnlyMap.of("Name", "雪碧", "SpecValue", "330ml", "GoodsCode", "G02", "BarCode", "6902",
                        "PackageSpec", "12罐", "AuxPrice", 3.0, "AuxQty", 1.0, "AuxUnit", "罐", "Payables", 3.0));
        JavaOnlyArray footer = JavaOnlyArray.of(JavaOnlyMap.of("name", "合计", "value", "28.00"));
        // Each entry holds the spec, type, expected title, column width, selected goods fields,
        // and a goods row that must fill the width. The 58 spec prints every field in 32 columns.
        // The 80 spec prints a subset in 48 columns, with no quantity row, so the package spec row
        // is checked instead.
        Object[][] pages = {
                {"58", 1, "购物单", 32, JavaOnlyMap.of("Name", true, "SpecValue", true, "GoodsCode", true,
                        "BarCode", true, "PackageSpec", true, "AuxPrice", true, "AuxQty", true, "AuxUnit", true,
                        "Payables", true), "2.00箱"},
                {"80", 2, "发货单", 48, JavaOnlyMap.of("GoodsCode", true, "PackageSpec", true, "AuxPrice", true,
                        "Payables", true), "24瓶"}};
        for (Object[] page : pages) {
            module.printfPage(JavaOnlyMap.of("spec", page[0], "title", "测试商店", "type", page[1], "data",
                    JavaOnlyMap.of("header", header, "body", JavaOnlyMap.of("goodsField", page[4], "goodsList", goods),
                            "footer", footer)));
            String text = readPage(sink);
            int width = (int) page[3];
            assertTrue(text.contains("测试商店\n\n" + page[2] + "\n\n"));
            for (String line : text.split("\n")) {
                assertTrue(line, columns(line) <= width);
            }
            // Label-and-value rows are padded to exactly the width. The count 5 is expected as
            // 5.0, and the price 12.5 with integral 30 as 12.50+30积分.
            for (String row : new String[] {"XS-001", "5.0", "28.00", "12.50+30积分", (String) page[5]}) {
                String line = lineWith(row, text);
                assertEquals(line, width, columns(line));
            }
            assertTrue(lineWith("12.50+30积分", text).endsWith(" 25.00"));
            // The second goods entry has no AuxSalesIntegral and must still be printed.
            assertTrue(text.contains("12罐"));
        }
    }

    @Test
    public void printfTestSendsTheSampleReceipt() throws Exception {
        module.connect(ADDRESS);
        event();
        module.printfTest(58, "测试打印");
        String text = readPage(shadowOf(socket()).getOutputStreamSink());
        // Spec 58 gives 32 columns, and the sample lines after the title come from the module
        // itself.
        assertTrue(text.startsWith("测试打印\n\n桌号：1号桌\n\n"));
        assertEquals(32, columns(lineWith("201507161515", text)));
        assertEquals(32, columns(lineWith("米饭", text)));
        assertTrue(text.endsWith("备注：不要辣、不要香菜\n\n\n\n"));
    }
}
