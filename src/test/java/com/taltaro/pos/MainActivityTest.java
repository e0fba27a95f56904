package com.taltaro.pos;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CAMERA;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/** The jobs of ../shared/JOBS.md, called as the POS page calls them: through AndroidPrinter in MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String OTHER_MAC = "66:77:88:99:AA:BB";
    private static final byte[] TICKET = "\u001b@Ticket 42\n\u001dV\u0000".getBytes(UTF_8);
    private static final String TICKET_B64 = Base64.getEncoder().encodeToString(TICKET);

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final BlockingQueue<byte[]> printed = new LinkedBlockingQueue<>();
    private MainActivity activity;
    private WebView webView;
    private TaltaroPrinterBridge printer;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        startApp();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void stopListeners() throws IOException {
        for (ServerSocket s : listeners) s.close();
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        printer = (TaltaroPrinterBridge) shadowOf(webView).getJavascriptInterface("AndroidPrinter");
    }

    /** Bluetooth on and allowed, as after the user's yes. */
    private void bluetoothReady() {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    private void connectKitchenPrinter() {
        bluetoothReady();
        device(MAC, "Kitchen", 0x0680, true);
        assertTrue(printer.connect(MAC));
    }

    private BluetoothDevice device(String mac, String name, int deviceClass, boolean bonded) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        if (bonded) shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        if (deviceClass >= 0) {
            Parcel p = Parcel.obtain();
            p.writeInt(deviceClass);
            p.setDataPosition(0);
            shadowOf(d).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        }
        return d;
    }

    private BluetoothSocket sppSocket() throws IOException {
        return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** A Wi-Fi printer stand-in: a TCP listener on a loopback address that keeps what each connection sends. */
    private int listen(String host, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        listeners.add(server);
        Thread t = new Thread(() -> {
            try {
                while (true) try (Socket s = server.accept()) { printed.add(s.getInputStream().readAllBytes()); }
            } catch (IOException closed) { }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** The next print job that reached a Wi-Fi listener (probe connections send nothing). */
    private byte[] nextPrint() throws InterruptedException {
        byte[] b;
        do b = printed.poll(5, TimeUnit.SECONDS); while (b != null && b.length == 0);
        return b;
    }

    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); }
    }

    /** Runs the main looper's tasks one at a time until the page's last call is not {@code before} and names {@code call}. */
    private static String awaitJs(WebView w, String call, String before) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String js = shadowOf(w).getLastEvaluatedJavascript();
            if (js != before && js != null && js.contains(call)) return js;
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        throw new AssertionError("the page got no " + call);
    }

    /** What the system broadcasts when the pairing with {@code d} is done. */
    private static Intent bondedIntent(BluetoothDevice d) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
    }

    private String afterBroadcast(Intent intent) {
        activity.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    // ── Job 1 ──
    @Test
    public void startShowsThePosPageWithThePrinterBridge() {
        assertEquals(activity.getString(R.string.pos_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(printer);
    }

    // ── Job 2 ──
    @Test
    public void cameraPermissionIsCheckedAndAskedWithCode1003() {
        assertFalse(printer.hasCameraPermission());
        printer.requestCameraPermission();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1003, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(printer.hasCameraPermission());
    }

    // ── Job 3 ──
    @Test
    public void bluetoothPermissionsAreCheckedAndAskedWithCode1001() {
        assertFalse(printer.hasPermission());
        printer.requestPermissions();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN);
        assertFalse(printer.hasPermission());
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
        assertTrue(printer.hasPermission());
    }

    // ── Job 4 ──
    @Test
    public void isEnabledFollowsTheAdapter() {
        assertFalse(printer.isEnabled());
        shadowOf(adapter).setEnabled(true);
        assertTrue(printer.isEnabled());
    }

    // ── Job 5, with the printer flag's rules ──
    @Test
    public void pairedDevicesComeAsJsonWithThePrinterFlag() throws Exception {
        bluetoothReady();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
            device(MAC, "Kitchen", 0x0680, true),               // IMAGING: a printer, whatever its name
            device(OTHER_MAC, "POS phone", 0x020C, true),       // PHONE: not, whatever its name
            device("22:22:22:22:22:22", "MPT-II", 0x1F00, true),   // uncategorized: the name rule
            device("33:33:33:33:33:33", "Speaker", -1, true))));    // no class: the name rule
        JSONArray arr = new JSONArray(printer.getPairedDevices());
        assertEquals(4, arr.length());
        List<String> printers = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            assertTrue(o.getBoolean("bonded"));
            if (o.getBoolean("printer")) printers.add(o.getString("name") + "@" + o.getString("address"));
        }
        printers.sort(null);
        assertEquals(Arrays.asList("Kitchen@" + MAC, "MPT-II@22:22:22:22:22:22"), printers);
        assertEquals(printer.getPairedDevices(), printer.scanDevices());
    }

    @Test
    public void pairedDevicesAreEmptyWithoutPermissionOrWithBluetoothOff() {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(MAC, "Kitchen", 0x0680, true))));
        shadowOf(adapter).setEnabled(true);
        assertEquals("[]", printer.getPairedDevices());
        bluetoothReady();
        shadowOf(adapter).setEnabled(false);
        assertEquals("[]", printer.getPairedDevices());
        assertFalse(printer.startDiscovery());
    }

    // ── Job 6 ──
    @Test
    public void discoveryTellsThePageEachDeviceThenTheEnd() throws Exception {
        bluetoothReady();
        assertTrue(printer.startDiscovery());
        for (BluetoothDevice d : Arrays.asList(device(MAC, "Bar", 0x0680, false), device(OTHER_MAC, "Tablet", 0x0100, false))) {
            String js = afterBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
            assertTrue(js, js.startsWith("window.zposBtFound&&zposBtFound(") && js.contains(d.getAddress()));
        }
        assertEquals("window.zposBtDone&&zposBtDone();",
            afterBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        printer.stopDiscovery();
    }

    // ── Job 7 ──
    @Test
    public void connectOpensTheSppSocketAndSavesThePrinter() throws Exception {
        connectKitchenPrinter();
        assertTrue(sppSocket().isConnected());
        assertTrue(printer.isConnected());
        assertEquals("Kitchen", printer.getConnectedDeviceName());
        assertEquals("bluetooth", printer.getSavedPrinterType());
        assertEquals(MAC, printer.getSavedPrinterAddress());
        assertEquals("Kitchen", printer.getSavedPrinterName());
    }

    @Test
    public void connectBondsAnUnpairedPrinterFirst() throws Exception {
        bluetoothReady();
        BluetoothDevice d = device(MAC, "Kitchen", 0x0680, false);
        shadowOf(d).setCreatedBond(true);
        FutureTask<Boolean> connecting = new FutureTask<>(() -> printer.connect(MAC));
        new Thread(connecting).start();
        Intent bonded = bondedIntent(d);
        while (!connecting.isDone()) { afterBroadcast(bonded); Thread.sleep(20); }
        assertTrue(connecting.get());
        assertEquals(BluetoothDevice.BOND_BONDED, d.getBondState());
    }

    @Test
    public void connectFailsWithAReasonInWords() {
        assertFalse(printer.connect(MAC));
        assertEquals("Faltan permisos de Bluetooth", printer.lastError());
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        assertFalse(printer.connect(MAC));
        assertEquals("Bluetooth apagado", printer.lastError());
        shadowOf(adapter).setEnabled(true);
        assertFalse(printer.connect("not a mac"));
        assertEquals("Dirección inválida", printer.lastError());
        device(MAC, "Kitchen", 0x0680, false);                  // not bonded, and bonding is refused
        assertFalse(printer.connect(MAC));
        assertTrue(printer.lastError().startsWith("No se pudo emparejar"));
        assertFalse(printer.isConnected());
    }

    // ── Job 8 ──
    @Test
    public void printRawSendsOverBluetoothAndReconnectsOnceWhenTheLinkDropped() throws Exception {
        connectKitchenPrinter();
        BluetoothSocket first = sppSocket();
        assertTrue(printer.printRaw(TICKET_B64));
        assertArrayEquals(TICKET, shadowOf(first).getOutputStreamSink().readNBytes(TICKET.length));

        ShadowBluetoothDevice.reset();                 // the next socket is a new link
        shadowOf(first).getOutputStreamSink().close(); // and this one drops
        assertTrue(printer.printRaw(TICKET_B64));
        BluetoothSocket second = sppSocket();
        assertFalse(first.isConnected());
        assertArrayEquals(TICKET, shadowOf(second).getOutputStreamSink().readNBytes(TICKET.length));
    }

    // ── Job 9 ──
    @Test
    public void testWifiConnectionTellsWhetherThePrinterAnswers() throws Exception {
        assertTrue(printer.testWifiConnection("127.0.0.1", listen("127.0.0.1", 0)));
        int closed = closedPort();
        assertFalse(printer.testWifiConnection("127.0.0.1", closed));
        assertTrue(printer.lastError(), printer.lastError().startsWith("No responde 127.0.0.1:" + closed));
        assertFalse(printer.testWifiConnection(" ", 9100));
        assertEquals("Introduce la dirección IP de la impresora", printer.lastError());
    }

    // ── Jobs 10 and 14 ──
    @Test
    public void connectWifiClosesBluetoothAndSavesThePrinter() throws Exception {
        connectKitchenPrinter();
        int port = listen("127.0.0.1", 0);
        assertTrue(printer.connectWifi(" 127.0.0.1 ", port, " ESCPOS ", "Barra"));
        assertFalse(sppSocket().isConnected());
        assertEquals("wifi", printer.getSavedPrinterType());
        assertEquals("127.0.0.1:" + port, printer.getSavedPrinterAddress());
        assertEquals("Barra", printer.getSavedPrinterName());
        assertEquals("127.0.0.1", printer.getSavedWifiHost());
        assertEquals(port, printer.getSavedWifiPort());
        assertEquals("escpos", printer.getSavedWifiProtocol());
    }

    // ── Jobs 1 and 11 ──
    @Test
    public void printsOverWifiThroughPrintRawAndDirectly() throws Exception {
        int port = listen("127.0.0.1", 0);
        assertTrue(printer.connectWifi("127.0.0.1", port, "escpos", ""));
        assertTrue(printer.printRaw(TICKET_B64));
        assertArrayEquals(TICKET, nextPrint());
        byte[] big = new byte[3000];
        Arrays.fill(big, (byte) 'x');
        printer.disconnect();
        assertTrue(printer.printWifiRaw("127.0.0.1", port, Base64.getEncoder().encodeToString(big)));
        assertArrayEquals(big, nextPrint());
    }

    @Test
    public void printingFailsWithAReasonInWords() throws Exception {
        assertFalse(printer.printRaw(TICKET_B64));
        assertEquals("Impresora no conectada", printer.lastError());
        assertFalse(printer.printWifiRaw("", 9100, TICKET_B64));
        assertEquals("Impresora Wi-Fi sin dirección IP configurada", printer.lastError());
        assertFalse(printer.printWifiRaw("127.0.0.1", listen("127.0.0.1", 0), "not*base64"));
        assertTrue(printer.lastError().startsWith("Datos de impresión inválidos"));
        int closed = closedPort();
        assertFalse(printer.printWifiRaw("127.0.0.1", closed, TICKET_B64));
        assertTrue(printer.lastError().startsWith("Error de impresión Wi-Fi (127.0.0.1:" + closed + ")"));
    }

    // ── Job 12: the sweep stays on loopback ──
    @Test
    public void wifiScanTellsThePageEachPrinterThenTheEnd() throws Exception {
        int port = listen("127.0.0.1", 0);
        listen("127.0.0.2", port);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals(127, wifi.getConnectionInfo().getIpAddress() & 0xFF);

        printer.scanWifiPrinters(port);
        List<String> found = new ArrayList<>();
        String js = null;
        for (int i = 0; i < 2; i++) {
            js = awaitJs(webView, "zposWifiFound", js);
            found.add(new JSONObject(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]")
                .getString(0)).getString("ip"));
        }
        found.sort(null);
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), found);
        assertEquals("window.zposWifiDone&&zposWifiDone();", awaitJs(webView, "zposWifiDone", js));
    }

    // ── Job 13 ──
    @Test
    public void connectionStateFollowsConnectAndDisconnect() throws Exception {
        assertFalse(printer.isConnected());
        int port = listen("127.0.0.1", 0);
        assertTrue(printer.connectWifi("127.0.0.1", port, "escpos", " "));
        assertTrue(printer.isConnected());
        assertEquals("Wi-Fi 127.0.0.1:" + port, printer.getConnectedDeviceName());
        printer.disconnect();
        assertFalse(printer.isConnected());
        assertEquals("", printer.getConnectedDeviceName());
    }

    // ── Job 15 ──
    @Test
    public void startReconnectsTheSavedWifiPrinter() throws Exception {
        int port = listen("127.0.0.1", 0);
        assertTrue(printer.connectWifi("127.0.0.1", port, "escpos", "Barra"));
        startApp();
        String js = awaitJs(webView, "_zpSetStatus", null);
        assertTrue(js, js.contains("ZPOS.address=\"127.0.0.1:" + port + "\"") && js.contains("_zpSetStatus(\"Barra\","));
        assertTrue(js.endsWith(",true);}"));
        assertTrue(printer.isConnected());
    }

    @Test
    public void startReconnectsTheSavedBluetoothPrinter() throws Exception {
        connectKitchenPrinter();
        ShadowBluetoothDevice.reset();                 // the app starts again: a new link
        startApp();
        String js = awaitJs(webView, "_zpSetStatus", null);
        assertTrue(js, js.contains("ZPOS.address=\"" + MAC + "\"") && js.endsWith("_zpSetStatus(\"Kitchen\",'Reconectada automáticamente',true);}"));
        assertTrue(printer.isConnected());
    }

    @Test
    public void aPrinterChosenWhileStartReconnectsIsTheOneKept() throws Exception {
        connectKitchenPrinter();
        ShadowBluetoothDevice.reset();
        BluetoothDevice d = adapter.getRemoteDevice(MAC);
        shadowOf(d).setBondState(BluetoothDevice.BOND_NONE);   // unpaired since: the reconnect waits on the bond
        shadowOf(d).setCreatedBond(true);
        int port = listen("127.0.0.1", 0);
        Intent bonded = bondedIntent(d);
        startApp();
        while (!shadowOf(activity.getApplication()).hasReceiverForIntent(bonded)) Thread.sleep(5);
        FutureTask<Boolean> choosing = new FutureTask<>(() -> printer.connectWifi("127.0.0.1", port, "escpos", "Barra"));
        new Thread(choosing).start();                  // the page, on its own thread
        Thread.sleep(300);
        String js;
        do { js = afterBroadcast(bonded); Thread.sleep(20); } while (!choosing.isDone() || js == null);
        assertTrue(choosing.get());
        assertEquals("wifi", printer.getSavedPrinterType());
        assertTrue(printer.printRaw(TICKET_B64));
        assertArrayEquals(TICKET, nextPrint());
    }
}
