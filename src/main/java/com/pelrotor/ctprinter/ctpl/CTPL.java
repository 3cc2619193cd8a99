/*
 * A front end over the Connector singleton that keeps no state of its own. Every command method
 * builds its bytes with CommandBuilder and hands them to Connector.write2, and the connection
 * calls are forwarded the same way. The expected order is: init with a RespCallback, connect, wait
 * for the connect report, then queries or label commands. For a label that means size and clear,
 * then the elements, then print, as the example does. A query method's return value only says
 * whether the bytes went out; the decoded reply arrives later in onDataResponse.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.Application;

import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.Direction;
import com.pelrotor.ctprinter.ctpl.param.Mirror;
import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import ctpl.util.ByteUtils;

/**
 * The library's public entry. Connect results and the printer's replies reach the RespCallback
 * handed to init; each command method returns what Connector.write2 returns (0 sent or queued, -1
 * not sent).
 */
public final class CTPL {
    /**
     * The order is fixed: Scene's RESP_PORT_* codes are RESP_DATA plus the ordinal.
     */
    public enum Port {
        /**
         * The ordinal is also the port number onConnectRespsonse reports, which HostTestBase
         * compares with port.ordinal(): BLE is 1, SPP 2, USB 3.
         */
        UNKNOW, BLE, SPP, USB, WIFI, COM
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation runs
     * only once, so exactly one CTPL exists without any locking.
     */
    private static class InstanceHolder {
        private static final CTPL INSTANCE = new CTPL();
    }

    private CTPL() { }

    public static CTPL getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Looked up on every call instead of kept in a field, so all state, the connection included,
     * lives in the Connector singleton.
     */
    private static Connector connector() {
        return Connector.getInstance();
    }

    private static int write(byte[] command) {
        return connector().write2(command);
    }

    /**
     * False outside the app's main process, where nothing is set up.
     */
    public boolean init(Application application, RespCallback callback) {
        // The callback given here receives every later connect report and reply, which is why init
        // comes before connect.
        return connector().initialize(application, callback);
    }

    public void connect(Device device) {
        // Returns at once. The outcome, success or an error code, reaches onConnectRespsonse
        // later, and the tests wait for it there.
        connector().connect2(device);
    }

    public void disconnect() {
        connector().disconnect();
    }

    public boolean isConnected() {
        return connector().isConnected();
    }

    public String getConnectedAddress() {
        return connector().getConnectedAddress();
    }

    public String getConnectedName() {
        return connector().getConnectedName();
    }

    //-- queries: each reply's keys reach onDataResponse.

    /**
     * Reply: Model, Dpi, SupportCompress, TwoColor, DeviceCutter, SupportCarbonDetection,
     * DevicePrintMaxWidthMM, DevicePrintMaxHeightMM, PrintAlignment.
     */
    public int queryHardwareConfig() {
        // Sends the range command, and a single reply fills all of the keys listed above.
        return write(CommandBuilder.rangeCommand());
    }

    /**
     * Reply: Model.
     */
    public int queryModel() {
        return write(CommandBuilder.queryModel());
    }

    /**
     * Reply: SupportCompress.
     */
    public int queryCompress() {
        return write(CommandBuilder.queryCompress());
    }

    /**
     * Reply: PaperType.
     */
    public int queryPaperType() {
        return write(CommandBuilder.queryPaperType());
    }

    /**
     * Reply: MemoryPrint.
     */
    public int queryMemoryPrint() {
        return write(CommandBuilder.queryMemoryPrint());
    }

    /**
     * Reply: Density.
     */
    public int queryDensity() {
        return write(CommandBuilder.queryDensity());
    }

    /**
     * Reply: Speed.
     */
    public int querySpeed() {
        return write(CommandBuilder.querySpeed());
    }

    /**
     * Reply: AutoShutdownMinute.
     */
    public int queryAutoShutdown() {
        return write(CommandBuilder.queryAutoShutdown());
    }

    /**
     * Reply: HardwareVersion.
     */
    public int queryHardwareVersion() {
        return write(CommandBuilder.queryHardwareVersion());
    }

    /**
     * Reply: Battery.
     */
    public int queryBattery() {
        return write(CommandBuilder.queryBattery());
    }

    /**
     * Reply: PrintMode.
     */
    public int queryPrintMode() {
        return write(CommandBuilder.queryPrintMode());
    }

    /**
     * Reply: the settings fields, FunctionStatus to MemoryBufferIdle.
     */
    public int querySettings() {
        return write(CommandBuilder.querySettings());
    }

    /**
     * Reply: PrintMode, SerialNumber, FirmwareVersion, HardwareVersion, Battery.
     */
    public int queryDeviceInfo() {
        return write(CommandBuilder.queryDeviceInfo());
    }

    /**
     * Reply: the X and Y offsets, decoded under the keys VID and PID.
     */
    public int queryOffsets() {
        return write(CommandBuilder.queryOffsets());
    }

    /**
     * Reply: DeviceCover, PaperReady, DevicePause, DeviceIdle, DeviceOverHeat, PrintSerial.
     */
    public int queryStatus() {
        return write(CommandBuilder.queryStatus());
    }

    /**
     * Reply: BinaryVersion, BleFlowControl.
     */
    public int queryFirmwareVersion() {
        return write(CommandBuilder.queryFirmwareVersion());
    }

    //-- settings
    public int setPrintMode(PrintMode mode) {
        return write(CommandBuilder.printModeCommand(mode));
    }

    public int setPaperType(PaperType paperType) {
        return write(CommandBuilder.paperTypeCommand(paperType));
    }

    public int setMemoryPrint(boolean open) {
        return write(CommandBuilder.memoryPrintCommand(open));
    }

    public int setAutoShutdown(int minutes) {
        return write(CommandBuilder.autoShutdownCommand(minutes));
    }

    public int reset() {
        return write(CommandBuilder.resetCommand());
    }

    public int setOffset(int x, int y) {
        return write(CommandBuilder.offsetCommand(x, y));
    }

    //-- label
    public int clear() {
        return write(CommandBuilder.clearCommand());
    }

    public int size(int width, int height) {
        // The example sends size(40, 30) before clear and before the elements.
        return write(CommandBuilder.sizeCommand(width, height));
    }

    public int speed(int speed) {
        return write(CommandBuilder.speedCommand(speed));
    }

    public int density(int density) {
        return write(CommandBuilder.densityCommand(density));
    }

    public int direction(Direction direction, Mirror mirror) {
        // Both enums are turned into their wire values with getValue before building; the other
        // enum-taking methods do the same.
        return write(CommandBuilder.directionCommand(direction.getValue(), mirror.getValue()));
    }

    public int reverse(int xStart, int yStart, int xEnd, int yEnd) {
        return write(CommandBuilder.reverseCommand(xStart, yStart, xEnd, yEnd));
    }

    public int tempMap(int x, int y, Rotate rotate, String name) {
        return write(CommandBuilder.tempMapCommand(x, y, rotate.getValue(), name));
    }

    public int shift(int x, int y) {
        return write(CommandBuilder.shiftCommand(x, y));
    }

    public int formFeed() {
        return write(CommandBuilder.formFeedCommand());
    }

    public int selfTest() {
        return write(CommandBuilder.selfTestCommand());
    }

    public int bar(int x, int y, int width, int height) {
        return write(CommandBuilder.barCommand(x, y, width, height));
    }

    public int box(int xStart, int yStart, int xEnd, int yEnd, int thickness) {
        return write(CommandBuilder.boxCommand(xStart, yStart, xEnd, yEnd, thickness));
    }

    public int text(int x, int y, String font, Rotate rotate, int xMultiple, int yMultiple, int space, String text) {
        return write(CommandBuilder.textCommand(x, y, font, rotate.getValue(), xMultiple, yMultiple, space, text));
    }

    public int barcode(int x, int y, BarCode type, int height, int readable, Rotate rotate, int narrow, int wide, String content) {
        return write(CommandBuilder.barcodeCommand(x, y, type.getValue(), height, readable, rotate.getValue(), narrow, wide, content));
    }

    public int qrCode(int x, int y, QRLevel level, int cellWidth, QREncodeMode mode, Rotate rotate, String content) {
        return write(CommandBuilder.qrCodeCommand(x, y, level.getValue(), cellWidth, mode.getValue(), rotate.getValue(), content));
    }

    public int bitmap(int x, int y, int width, int height, byte[] bitmap) {
        return write(CommandBuilder.bitmapCommand(x, y, width, height, bitmap));
    }

    /**
     * The header names the data's length and goes out together with it.
     */
    public int bitmap(int x, int y, int width, int height, byte[] data, boolean compress) {
        // The length in the header comes from data.length. data itself is sent as given; compress
        // only goes into the header.
        byte[] header = CommandBuilder.bitmapHeaderCommand(x, y, width, height, data.length, compress);
        // Header and data are joined into one array and sent in a single write2 call, so both
        // share one return code.
        return write(ByteUtils.concat(header, data));
    }

    public int print(int number, int sets) {
        // Sent last, after the elements. ConnectTest sees print(1, 1) arrive as "PRINT 1,1".
        return write(CommandBuilder.printCommand(number, sets));
    }

    //-- upgrade
    public void upgradeFirmware(byte[] image) {
        // Only hands the image to Connector; unlike the command methods, it returns no code.
        connector().setOtaData(image);
    }

    public void upgradeFont(byte[] font) {
        connector().setOtaFontData(font);
    }
}
