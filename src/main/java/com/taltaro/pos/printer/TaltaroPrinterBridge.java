/*
 * Bridges the page's JavaScript to thermal receipt printers over Bluetooth RFCOMM or plain TCP;
 * register() exposes the methods under the name AndroidPrinter. On the Bluetooth path, permissions
 * are checked, devices are listed or discovered as JSON, connect() bonds and then tries three
 * socket kinds, and printRaw() streams the decoded base64 in paced chunks. On the Wi-Fi path,
 * connectWifi() only probes host:port and records it as the active transport; printRaw() then
 * hands each job to printWifiRaw(), which opens a new socket for that job. The synchronized
 * methods share the socket, transport and device fields. Each successful connection is saved to
 * SharedPreferences so that autoReconnect() can replay it on the single-thread executor and report
 * the result through _zpSetStatus.
 */
package com.taltaro.pos.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puente de impresión térmica para la WebView de Taltaro POS.
 * Expone <b>AndroidPrinter</b> al JavaScript del POS soportando <b>2 transportes</b>:
 *   · Bluetooth SPP (clásico).
 *   · Wi-Fi / Red (socket TCP, por defecto puerto 9100) con datos ESC/POS crudos.
 *
 * La dirección MAC (o IP del printer wi-fi) + transport se persisten tras la conexión para
 * reconectar solo en siguientes aperturas.
 *
 * Gestiona automáticamente los permisos BT según la versión de Android:
 *   - Android 12+ (API 31): BLUETOOTH_SCAN + BLUETOOTH_CONNECT
 *   - Android < 12: BLUETOOTH + BLUETOOTH_ADMIN + ACCESS_FINE_LOCATION
 */
public class TaltaroPrinterBridge {

    private static final String TAG = "TaltaroPrinter";
    /**
     * Used only by the first two connect attempts (secure, then insecure RFCOMM); the third
     * attempt opens channel 1 directly and ignores this UUID.
     */
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Private preferences file; connect() and connectWifi() write it, and the getSaved* accessors
     * and autoReconnect() read it.
     */
    private static final String PREF_FILE      = "taltaro_prefs";
    private static final String PREF_PRINTER_TYPE = "taltaro_printer_type"; // bluetooth | wifi
    /**
     * Holds a MAC after a Bluetooth connect and "host:port" after a Wi-Fi connect; autoReconnect
     * reads it back only for the Bluetooth type.
     */
    private static final String PREF_PRINTER_ADDR = "taltaro_printer_addr"; // BT MAC o host:puerto Wi-Fi
    private static final String PREF_PRINTER_NAME = "taltaro_printer_name";
    private static final String PREF_WIFI_HOST    = "taltaro_wifi_host";    // IP wifi printer
    private static final String PREF_WIFI_PORT    = "taltaro_wifi_port";    // default 9100
    private static final String PREF_WIFI_PROTO   = "taltaro_wifi_proto";   // default escpos

    // Nombres típicos de impresoras térmicas en el BT (filtro de "solo impresoras")
    private static final Pattern PRINTER_NAME = Pattern.compile(
        "(?i)(print|prt|pos|mpt|rpp|mtp|pt-?\\d|xp-?\\d|zj-?\\d|jp-?\\d|bt-?\\d|goojprt|epson"
        + "|tm-|sunmi|star|bixolon|citizen|rongta|munbyn|hoin|hprt|blueprint|thermal|receipt|ticket|58|80)");

    private final Activity  activity;
    private final WebView   webView;
    private final BluetoothAdapter btAdapter;
    /**
     * One worker thread runs autoReconnect jobs and the outer task of each Wi-Fi scan in
     * submission order, so a scan queued behind a slow reconnect waits for it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Transporte Bluetooth
    private BluetoothSocket     btSocket;
    /**
     * Non-null means a Bluetooth channel is open; printRaw treats null as the signal to reconnect
     * to connectedDeviceAddress.
     */
    private OutputStream        btOutputStream;

    /**
     * A MAC for Bluetooth or "host:port" for Wi-Fi; disconnect() clears it, and the Bluetooth
     * reconnect in printRaw depends on it still being set.
     */
    private String connectedDeviceAddress = null;
    private String connectedDeviceName    = null;

    // Transporte activo: "bluetooth" (default) o "wifi" (TCP hacia wifiHost:wifiPort).
    private String  activeTransport = "bluetooth";
    private String  wifiHost = "";
    private int     wifiPort = 9100;
    private String  wifiProtocol = "escpos";
    /**
     * Set true only by connectWifi after a successful probe. No socket is held; it just allows
     * printRaw to take the Wi-Fi path.
     */
    private boolean wifiConnected = false;

    // Estado de la última operación (para que el JS muestre el motivo real de fallo)
    private volatile String       lastError           = "";
    /**
     * At most one discovery receiver is registered at a time: startDiscovery replaces it, and
     * unregisterDiscovery removes it and resets the field to null.
     */
    private BroadcastReceiver     discoveryReceiver   = null;

    public TaltaroPrinterBridge(Activity activity, WebView webView) {
        this.activity     = activity;
        this.webView      = webView;
        // Can be null on hardware without Bluetooth, so every Bluetooth entry point checks
        // btAdapter before using it.
        this.btAdapter    = BluetoothAdapter.getDefaultAdapter();
    }

    public void register() {
        // Must run before the page calls AndroidPrinter. Only @JavascriptInterface methods are
        // reachable from JavaScript, and those calls arrive on the WebView's bridge thread, not
        // the UI thread.
        webView.addJavascriptInterface(this, "AndroidPrinter");
        Log.d(TAG, "TaltaroPrinterBridge registered as 'AndroidPrinter'");
    }

    // ── Cámara ────────────────────────────────────────────────────────────────
    /** ¿Está concedido el permiso CAMERA? (sin pedirlo) */
    @JavascriptInterface
    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Pide el permiso CAMERA (código de petición 1003). */
    @JavascriptInterface
    public void requestCameraPermission() {
        // Permission requests must be made from the UI thread. The user's answer reaches the
        // Activity's onRequestPermissionsResult under code 1003, not this class.
        activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity,
            new String[]{ Manifest.permission.CAMERA }, 1003));
    }

    // ── Permisos ──────────────────────────────────────────────────────────────
    private boolean hasBluetoothPermission() {
        // API 31 and above require both runtime Bluetooth permissions. Older versions check the
        // legacy BLUETOOTH permission plus fine location, which classic discovery needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                       == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                       == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH)
                   == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                   == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Not exposed to JavaScript. The page reaches it through requestPermissions(), which posts it
     * to the UI thread, while connect() calls it directly on the calling thread.
     */
    public void requestBluetoothPermissions(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            }, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            }, requestCode);
        }
    }

    // ── Dispositivo BT → JSON con marca de "es impresora" ─────────────────────
    private JSONObject describe(BluetoothDevice dev) throws Exception {
        String name = null;
        try { name = dev.getName(); } catch (Exception ignored) {}
        // -1 marks "class unknown" (missing or throwing getBluetoothClass) and sends the device to
        // the name rule below.
        int major = -1;
        try {
            @SuppressWarnings("MissingPermission")
            BluetoothClass cls = dev.getBluetoothClass();
            if (cls != null) major = cls.getMajorDeviceClass();
        } catch (Exception ignored) {}
        boolean printer;
        // Class beats name. An IMAGING device is a printer whatever it is called; an AUDIO_VIDEO
        // device named "POS Speaker" is excluded even though "pos" matches. An uncategorized
        // device named "MTP-II" falls through and matches "mtp".
        if (major == BluetoothClass.Device.Major.IMAGING) {
            printer = true;                                   // clase ESTÁNDAR de impresora → válida siempre
        } else if (major == BluetoothClass.Device.Major.AUDIO_VIDEO
                || major == BluetoothClass.Device.Major.PHONE
                || major == BluetoothClass.Device.Major.COMPUTER
                || major == BluetoothClass.Device.Major.WEARABLE
                || major == BluetoothClass.Device.Major.HEALTH
                || major == BluetoothClass.Device.Major.NETWORKING
                || major == BluetoothClass.Device.Major.TOY) {
            printer = false;                                  // fabricante declara NO ser impresora → fuera
        } else {
            printer = name != null && PRINTER_NAME.matcher(name).find(); // resto: sigue la regla del nombre
        }
        JSONObject o = new JSONObject();
        // A null name becomes "" so the page always gets a string field.
        o.put("name", name == null ? "" : name);
        o.put("address", dev.getAddress());
        o.put("bonded", dev.getBondState() == BluetoothDevice.BOND_BONDED);
        o.put("printer", printer);
        return o;
    }

    // ── JS API ────────────────────────────────────────────────────────────────
    @JavascriptInterface
    public boolean isEnabled() {
        return btAdapter != null && btAdapter.isEnabled();
    }

    @JavascriptInterface
    public boolean hasPermission() { return hasBluetoothPermission(); }

    @JavascriptInterface
    public void requestPermissions() {
        activity.runOnUiThread(() -> requestBluetoothPermissions(1001));
    }

    /** Emparejados (sincrónico): devuelve JSON array, con marca printer=true en impresoras térmicas. */
    @JavascriptInterface
    public String getPairedDevices() {
        JSONArray arr = new JSONArray();
        // Without an adapter, with Bluetooth off or without permission, the page gets "[]" rather
        // than an error.
        if (btAdapter == null || !btAdapter.isEnabled() || !hasBluetoothPermission()) return arr.toString();
        try {
            @SuppressWarnings("MissingPermission")
            Set<BluetoothDevice> paired = btAdapter.getBondedDevices();
            // The catch sits outside the loop, so one device that fails in describe() stops the
            // listing; devices added before it are still returned.
            for (BluetoothDevice d : paired) arr.put(describe(d));
        } catch (Exception e) {
            Log.e(TAG, "getPairedDevices error: " + e.getMessage());
        }
        return arr.toString();
    }

    /** Alias de getPairedDevices(). */
    @JavascriptInterface
    public String scanDevices() { return getPairedDevices(); }

    // ── Callbacks asíncronos hacia el POS web (ejecutados en el hilo de UI)
    private void callJs(String js) {
        // evaluateJavascript must run on the UI thread. The script's return value is discarded, so
        // callbacks are fire-and-forget.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @SuppressWarnings("deprecation")
    private void registerSys(BroadcastReceiver r, IntentFilter f) {
        // API 33 and above require an explicit export flag on registerReceiver; the broadcasts
        // listened for here come from the system Bluetooth stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        else                             activity.registerReceiver(r, f);
    }

    /**
     * Descubrimiento asíncrono: avisa cada equipo cercano con zposBtFound(json)
     * y al terminar zposBtDone(). Devuelve true si logró arrancar el escaneo.
     */
    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public synchronized boolean startDiscovery() {
        // This early false return never fires zposBtDone, so the page must handle the false result
        // itself.
        if (btAdapter == null || !btAdapter.isEnabled() || !hasBluetoothPermission()) return false;
        // Cancels any scan still running and drops its receiver so that two receivers never report
        // at once.
        stopDiscovery();                       // limpia corridas anteriores
        discoveryReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                String ac = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(ac)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d != null) {
                        // JSONObject.quote wraps the JSON text as a JavaScript string literal, so
                        // the page receives a string to parse, and device names cannot break out
                        // of the call.
                        try { callJs("window.zposBtFound&&zposBtFound(" +
                                     JSONObject.quote(describe(d).toString()) + ");"); }
                        catch (Exception e) { Log.e(TAG, "found error: " + e.getMessage()); }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(ac)) {
                    callJs("window.zposBtDone&&zposBtDone();");
                    // The receiver removes itself once the scan ends, so each new scan needs
                    // another startDiscovery call.
                    unregisterDiscovery();
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerSys(discoveryReceiver, f);
        boolean started = btAdapter.startDiscovery();
        // Even when the adapter refuses to start, zposBtDone is sent so the page's scanning state
        // still ends.
        if (!started) { unregisterDiscovery(); callJs("window.zposBtDone&&zposBtDone();"); }
        return started;
    }

    private void unregisterDiscovery() {
        if (discoveryReceiver != null) {
            // Unregistering a receiver that is no longer registered throws; the exception is
            // swallowed so cleanup can run repeatedly.
            try { activity.unregisterReceiver(discoveryReceiver); } catch (Exception ignored) {}
            discoveryReceiver = null;
        }
    }

    @JavascriptInterface
    public synchronized void stopDiscovery() {
        try {
            if (btAdapter != null && btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
        } catch (Exception ignored) {}
        unregisterDiscovery();
    }

    /** Último error legible (permisos, MAC inválida, no emparejada, socket rechazado, etc.). */
    @JavascriptInterface
    public String lastError() { return lastError; }

    /**
     * Empareja (bond) si hace falta y espera hasta 45 s a que termine el emparejamiento.
     * Devuelve true si el dispositivo queda BONDED.
     */
    @SuppressLint("MissingPermission")
    private boolean bondIfNeeded(BluetoothDevice device) {
        // Blocks the calling thread (from connect, under its lock) for up to 45 s while the user
        // completes pairing.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) return true;
        final CountDownLatch latch = new CountDownLatch(1);
        final String addr = device.getAddress();
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond-state broadcasts cover every device, so only events for this address count.
                if (d == null || !addr.equals(d.getAddress())) return;
                int s = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                // Either end state releases the wait: BONDED on success, NONE on refusal or
                // cancel. The intermediate BONDING state is ignored.
                if (s == BluetoothDevice.BOND_BONDED || s == BluetoothDevice.BOND_NONE) latch.countDown();
            }
        };
        registerSys(br, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        try {
            // A timeout or interrupt falls through to the final state check instead of failing
            // early, so a bond that completes just after the wait still succeeds.
            if (!device.createBond()) return false;
            latch.await(45, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            try { activity.unregisterReceiver(br); } catch (Exception ignored) {}
        }
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Conecta con la impresora por MAC. Intenta 3 formas de socket (secure → insecure →
     * canal 1 por reflexión). Tras conectar guarda MAC+nombre.
     */
    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public synchronized boolean connect(String address) {
        lastError = "";
        // Fails at once after asking for permission; the page has to call connect again once the
        // user grants it.
        if (!hasBluetoothPermission()) { requestBluetoothPermissions(1001); lastError = "Faltan permisos de Bluetooth"; return false; }
        if (btAdapter == null || !btAdapter.isEnabled()) { lastError = "Bluetooth apagado"; return false; }
        // Clears any previous Bluetooth socket and the Wi-Fi flag first; activeTransport is only
        // switched after success.
        disconnect();
        // Discovery is cancelled before connecting because an active inquiry slows or breaks
        // RFCOMM connects.
        try { if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery(); } catch (Exception ignored) {}
        unregisterDiscovery();

        BluetoothDevice device;
        // getRemoteDevice throws for a malformed MAC, which is reported as an invalid address.
        try { device = btAdapter.getRemoteDevice(address); }
        catch (Exception e) { lastError = "Dirección inválida"; return false; }

        if (!bondIfNeeded(device)) { lastError = "No se pudo emparejar la impresora (PIN común: 0000 o 1234)"; return false; }

        BluetoothSocket socket = null;
        String last = "";
        // Stops at the first socket that connects. If all three fail, the cost is three connect
        // timeouts plus three 400 ms pauses.
        for (int attempt = 0; attempt < 3 && socket == null; attempt++) {
            BluetoothSocket s = null;
            try {
                if (attempt == 0)      s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                else if (attempt == 1) s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                else                   s = (BluetoothSocket) device.getClass()
                                            .getMethod("createRfcommSocket", int.class).invoke(device, 1);
                s.connect();
                socket = s;
            } catch (Exception e) {
                // Only the message from the last failed attempt reaches lastError.
                last = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.e(TAG, "connect attempt " + attempt + ": " + last);
                if (s != null) try { s.close(); } catch (IOException ignored) {}
                try { Thread.sleep(400); } catch (InterruptedException ignored) {}
            }
        }
        if (socket == null) {
            btSocket = null; btOutputStream = null;
            lastError = "No se pudo conectar: " + last;
            return false;
        }
        try {
            btSocket       = socket;
            btOutputStream = btSocket.getOutputStream();
            connectedDeviceAddress = address;
            connectedDeviceName    = device.getName() != null ? device.getName() : address;
            // Makes Bluetooth the active transport. The Wi-Fi host and port fields stay as they
            // were, but wifiConnected is false.
            activeTransport = "bluetooth";
            wifiConnected = false;
            // Saves only the type, MAC and name; the PREF_WIFI_* keys keep the last Wi-Fi settings
            // for a later switch back.
            SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            prefs.edit()
                .putString(PREF_PRINTER_TYPE, "bluetooth")
                .putString(PREF_PRINTER_ADDR, address)
                .putString(PREF_PRINTER_NAME, connectedDeviceName)
                .apply();
            Log.d(TAG, "Connected to Bluetooth printer: " + connectedDeviceName);
            return true;
        } catch (IOException e) {
            lastError = "No se pudo abrir el canal: " + e.getMessage();
            btSocket = null; btOutputStream = null;
            return false;
        }
    }

    // ── Transporte Wi-Fi / Red (TCP · típ. 9100 ESC/POS) ───────────────────────

    /** Prueba rápida de conectividad a impresora Wi-Fi y guarda el último error. */
    @JavascriptInterface
    public synchronized boolean testWifiConnection(String host, int port) {
        lastError = "";
        String h = host == null ? "" : host.trim();
        int p = port > 0 ? port : 9100;
        if (h.isEmpty()) {
            lastError = "Introduce la dirección IP de la impresora";
            return false;
        }
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(h, p), 3000);
            return true;
        } catch (Exception e) {
            lastError = "No responde " + h + ":" + p + " (" +
                (e.getMessage() != null ? e.getMessage() : "Tiempo agotado") + ")";
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (IOException ignored) {}
        }
    }

    /** Conecta/valida la impresora Wi-Fi y la deja lista para imprimir. */
    @JavascriptInterface
    public synchronized boolean connectWifi(String host, int port, String proto, String label) {
        lastError = "";
        String h = host == null ? "" : host.trim();
        int p = port > 0 ? port : 9100;
        // The protocol is stored and reported as lowercase; printWifiRaw sends the bytes unchanged
        // whatever it says.
        String protocol = (proto == null || proto.trim().isEmpty()) ? "escpos" : proto.trim().toLowerCase();
        // Calls the other synchronized method on the same monitor (locks are reentrant), which
        // also sets lastError on failure.
        if (!testWifiConnection(h, p)) return false;

        try {
            // Closes the Bluetooth channel directly rather than through disconnect(), which would
            // reset the fields set just below.
            if (btOutputStream != null) btOutputStream.close();
            if (btSocket != null) btSocket.close();
        } catch (IOException ignored) {}
        btSocket = null; btOutputStream = null;

        wifiHost = h;
        wifiPort = p;
        wifiProtocol = protocol;
        wifiConnected = true;
        activeTransport = "wifi";
        connectedDeviceAddress = h + ":" + p;
        connectedDeviceName = (label == null || label.trim().isEmpty()) ? ("Wi-Fi " + h + ":" + p) : label.trim();

        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        prefs.edit()
            .putString(PREF_PRINTER_TYPE, "wifi")
            .putString(PREF_WIFI_HOST, h)
            .putInt(PREF_WIFI_PORT, p)
            .putString(PREF_WIFI_PROTO, protocol)
            .putString(PREF_PRINTER_ADDR, connectedDeviceAddress)
            .putString(PREF_PRINTER_NAME, connectedDeviceName)
            .apply();
        Log.d(TAG, "Configured Wi-Fi thermal printer: " + connectedDeviceName + " (" + protocol + ")");
        return true;
    }

    /** Imprime RAW (base64) por TCP hacia la IP/puerto configurados. */
    @JavascriptInterface
    public synchronized boolean printWifiRaw(String host, int port, String base64) {
        lastError = "";
        String h = (host == null || host.trim().isEmpty()) ? wifiHost : host.trim();
        int p = port > 0 ? port : wifiPort;
        if (p <= 0) p = 9100;
        if (h == null || h.isEmpty()) {
            lastError = "Impresora Wi-Fi sin dirección IP configurada";
            return false;
        }
        final byte[] data;
        try {
            // Bad base64 throws IllegalArgumentException, which is reported through lastError
            // instead of escaping to JavaScript.
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            lastError = "Datos de impresión inválidos: " + e.getMessage();
            return false;
        }

        Socket socket = null;
        OutputStream out = null;
        try {
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(6000);
            // Connect waits at most 4 s; the 6 s read timeout applies to blocking reads on this
            // socket, and this method performs none.
            socket.connect(new InetSocketAddress(h, p), 4000);
            out = socket.getOutputStream();
            // Writes in flushed 1024-byte slices; 2500 bytes go out as 1024, 1024 and 452.
            for (int off = 0; off < data.length; off += 1024) {
                int len = Math.min(1024, data.length - off);
                out.write(data, off, len);
                out.flush();
            }
            // A short pause after the last flush, before the finally block closes the socket.
            try { Thread.sleep(40); } catch (InterruptedException ignored) {}
            Log.d(TAG, "printWifiRaw: " + data.length + " bytes sent to " + h + ":" + p);
            return true;
        } catch (Exception e) {
            lastError = "Error de impresión Wi-Fi (" + h + ":" + p + "): " +
                (e.getMessage() != null ? e.getMessage() : e.toString());
            Log.e(TAG, lastError);
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) {}
            if (socket != null) try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** IP /24 del Wi-Fi local (ej. "192.168.0.") para barrer la red buscando térmicas. */
    private String detectLocalSubnetPrefix() {
        try {
            WifiManager wm = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                // WifiInfo packs the IPv4 address with the first octet in the lowest byte, so
                // 0x3200A8C0 yields 192, 168, 0 and the prefix "192.168.0.".
                int ip = wi != null ? wi.getIpAddress() : 0;
                if (ip != 0) {
                    return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".";
                }
            }
        } catch (Exception ignored) {}
        // Fallback when Wi-Fi info is unavailable or zero: the prefix of the first up,
        // non-loopback IPv4 interface address is used.
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface nif = ifaces.nextElement();
                if (!nif.isUp() || nif.isLoopback()) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String host = a.getHostAddress();
                        if (host != null && host.contains(".")) {
                            return host.substring(0, host.lastIndexOf('.') + 1);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Last-resort prefix when neither source gives an address.
        return "192.168.1.";
    }

    /**
     * Busca impresoras térmicas en la LAN (subred /24 del teléfono) por socket al puerto
     * de impresión. Reporta cada hallazgo al POS con zposWifiFound(json) y al terminar
     * zposWifiDone() — mismo patrón asíncrono que el descubrimiento Bluetooth.
     */
    @JavascriptInterface
    public void scanWifiPrinters(int port) {
        final int p = port > 0 ? port : 9100;
        // Returns to JavaScript at once; results arrive later through the zposWifiFound and
        // zposWifiDone callbacks.
        executor.submit(() -> {
            final String base = detectLocalSubnetPrefix();
            // 24 threads share 254 probes of at most 240 ms each, which keeps a full sweep to a
            // few seconds.
            ExecutorService ex = Executors.newFixedThreadPool(24);
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 1; i <= 254; i++) {
                final String ip = base + i;
                futures.add(ex.submit(() -> {
                    Socket s = null;
                    try {
                        s = new Socket();
                        // Any host that accepts TCP on the port is reported. The name is made up
                        // from ip:port, and the protocol is always reported as escpos.
                        s.connect(new InetSocketAddress(ip, p), 240);
                        JSONObject o = new JSONObject();
                        o.put("ip", ip);
                        o.put("port", p);
                        o.put("name", "Impresora Red (" + ip + ":" + p + ")");
                        o.put("protocol", "escpos");
                        callJs("window.zposWifiFound&&zposWifiFound(" +
                            JSONObject.quote(o.toString()) + ");");
                    } catch (Exception ignored) {
                        // sin respuesta → no hay impresora en esta IP
                    } finally {
                        if (s != null) try { s.close(); } catch (IOException ignored) {}
                    }
                }));
            }
            for (Future<?> f : futures) {
                // Waits at most 300 ms on each probe in order; timeouts and probe errors are
                // ignored.
                try { f.get(300, TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
            }
            // Interrupts probes still running and drops any not yet started before the done
            // callback is sent.
            ex.shutdownNow();
            callJs("window.zposWifiDone&&zposWifiDone();");
        });
    }

    @JavascriptInterface
    public synchronized void disconnect() {
        // Leaves activeTransport, wifiHost and saved preferences untouched; because wifiConnected
        // becomes false, printRaw stops using Wi-Fi until connectWifi runs again.
        try {
            if (btOutputStream != null) btOutputStream.close();
            if (btSocket != null) btSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "disconnect error: " + e.getMessage());
        } finally {
            btSocket = null; btOutputStream = null;
            wifiConnected = false;
            connectedDeviceAddress = null;
            connectedDeviceName    = null;
        }
    }

    @JavascriptInterface
    public synchronized boolean printRaw(String base64) {
        // The Wi-Fi path needs the transport, the connected flag and a host all set; otherwise the
        // Bluetooth path below is used.
        if ("wifi".equalsIgnoreCase(activeTransport) && wifiConnected
                && wifiHost != null && !wifiHost.isEmpty()) {
            return printWifiRaw(wifiHost, wifiPort, base64);
        }
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // Two passes: after a write error the socket is closed and the stream nulled, so the
        // second pass reconnects and resends the whole job from offset 0.
        for (int tries = 0; tries < 2; tries++) {
            // Si se cayó la conexión Bluetooth, reconectar a la última MAC conocida.
            if (btOutputStream == null && connectedDeviceAddress != null
                && !"wifi".equalsIgnoreCase(activeTransport)) {
                // The result is not read here; the null check on btOutputStream just after decides
                // whether printing goes ahead.
                connect(connectedDeviceAddress);
            }
            if (btOutputStream == null) {
                lastError = "Impresora no conectada";
                return false;
            }
            try {
                int chunk = 512;
                // 512-byte slices with a 25 ms pause after each; 1300 bytes go out as 512, 512 and
                // 276, adding about 75 ms.
                for (int off = 0; off < data.length; off += chunk) {
                    int len = Math.min(chunk, data.length - off);
                    btOutputStream.write(data, off, len);
                    btOutputStream.flush();
                    try { Thread.sleep(25); } catch (InterruptedException ignored) {}
                }
                Log.d(TAG, "printRaw (BT): " + data.length + " bytes sent");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "printRaw error: " + e.getMessage());
                try {
                    if (btSocket != null) btSocket.close();
                } catch (IOException ignored) {}
                btSocket = null; btOutputStream = null;
                lastError = "Error al enviar: " + e.getMessage();
            }
        }
        return false;
    }

    @JavascriptInterface
    public synchronized boolean isConnected() {
        if ("wifi".equalsIgnoreCase(activeTransport)) {
            // For Wi-Fi this reports the configured state only; no probe is made, so a powered-off
            // printer still reads as connected.
            return wifiConnected && wifiHost != null && !wifiHost.isEmpty();
        }
        // For Bluetooth it is the socket's own connected state; after disconnect() the null socket
        // gives false.
        return btSocket != null && btSocket.isConnected();
    }

    @JavascriptInterface
    public String getConnectedDeviceName() {
        return connectedDeviceName != null ? connectedDeviceName : "";
    }

    /** --- Accessors de preferencias para la UI del POS --- */
    @JavascriptInterface
    public String getSavedPrinterType() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // Defaults to "bluetooth" when nothing has been saved yet.
        return prefs.getString(PREF_PRINTER_TYPE, "bluetooth");
    }

    @JavascriptInterface
    public String getSavedPrinterAddress() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // A MAC or "host:port", depending on which connect last succeeded.
        return prefs.getString(PREF_PRINTER_ADDR, "");
    }

    @JavascriptInterface
    public String getSavedPrinterName() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PRINTER_NAME, "");
    }

    @JavascriptInterface
    public String getSavedWifiHost() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PREF_WIFI_HOST, "");
    }

    @JavascriptInterface
    public int getSavedWifiPort() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_WIFI_PORT, 9100);
    }

    @JavascriptInterface
    public String getSavedWifiProtocol() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PREF_WIFI_PROTO, "escpos");
    }

    /** Auto-reconexión al arrancar: usa el transporte guardado (Wi-Fi o Bluetooth). */
    public void autoReconnect() {
        // Called by the hosting activity, not by JavaScript. Work runs on the executor, so the
        // synchronized connect blocks JavaScript printer calls until it finishes.
        SharedPreferences prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String type = prefs.getString(PREF_PRINTER_TYPE, "bluetooth");
        String pname = prefs.getString(PREF_PRINTER_NAME, "");

        if ("wifi".equalsIgnoreCase(type)) {
            final String host = prefs.getString(PREF_WIFI_HOST, "");
            final int port = prefs.getInt(PREF_WIFI_PORT, 9100);
            final String proto = prefs.getString(PREF_WIFI_PROTO, "escpos");
            // No saved host means nothing to reconnect, and the page gets no status call.
            if (host.isEmpty()) return;
            executor.submit(() -> {
                // Passes the saved name as the label; when it is empty, connectWifi and the status
                // text both fall back to "Wi-Fi host:port".
                boolean ok = connectWifi(host, port, proto, pname);
                final String label = pname.isEmpty() ? "Wi-Fi " + host + ":" + port : pname;
                // Valores escapados como literales JS para no inyectar código desde nombres/direcciones
                final String script = ok
                    ? "if(typeof _zpSetStatus==='function'){ZPOS.type='wifi';ZPOS.address=" +
                        JSONObject.quote(host + ":" + port) + ";ZPOS.protocol=" + JSONObject.quote(proto) +
                        ";_zpSetStatus(" + JSONObject.quote(label) +
                        ",'Reconectada automáticamente',true);}"
                    : "if(typeof _zpSetStatus==='function')_zpSetStatus(" + JSONObject.quote(label) +
                        ",'Wi-Fi sin respuesta',false);";
                // The script only acts if the page has defined _zpSetStatus, so an early reconnect
                // before the page loads changes nothing there.
                activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
            });
            return;
        }

        final String addr = prefs.getString(PREF_PRINTER_ADDR, "");
        // Without a saved MAC the method ends silently, with no status call.
        if (addr.isEmpty()) return;
        executor.submit(() -> {
            boolean ok = connect(addr);
            // The page-side transport name for Bluetooth is 'android', while the Wi-Fi branch uses
            // 'wifi'; the address is quoted as a JavaScript string literal.
            final String script = ok
                ? "if(typeof _zpSetStatus==='function'){ZPOS.type='android';ZPOS.address=" +
                    JSONObject.quote(addr) + ";_zpSetStatus(" + JSONObject.quote(pname) +
                    ",'Reconectada automáticamente',true);}"
                : "if(typeof _zpSetStatus==='function')_zpSetStatus(" + JSONObject.quote(pname) +
                    ",'Reconectar para imprimir',false);";
            activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
        });
    }
}
