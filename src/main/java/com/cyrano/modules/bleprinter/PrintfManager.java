/*
 * Runs a single shared Bluetooth receipt-printer session for a React Native bridge, and turns
 * JavaScript print requests into a series of text and command writes. openPrinter or
 * defaultConnection builds a PrinterInstance that reports connection outcomes to mHandler. The
 * handler updates the connected flag, sends a "ble_connect" event to JavaScript and notifies the
 * registered listeners. printfPage and printfTest run on the application's cached thread pool, set
 * the paper width and reset formatting, then print a title, a bold column header, the item rows
 * and footer rows. Dashed rules sized to the chosen width separate the sections.
 */
package com.cyrano.modules.bleprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.print.sdk.PrinterInstance;
import com.cyrano.MainApplication;
import com.cyrano.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrintfManager {

  public static final int WIDTH_PIXEL = 384;

  /**
   * Holder-class idiom: the JVM creates the single instance once, when PrintfManagerHolder is
   * first initialized, which happens on the first getInstance call.
   */
  static class PrintfManagerHolder {
    private static PrintfManager instance = new PrintfManager();
  }

  private PrintfManager() {
  }

  // 连接成功后的监听器
  private ConnectSuccess connectSuccess;

  /**
   * Optional callback that mHandler runs only when a message with code 101 (connected) arrives.
   */
  public interface ConnectSuccess {
    void success();
  }

  /**
   * Receives the device name and address after every handler message; for codes other than 101
   * both arguments carry the same "not connected" resource string.
   */
  public interface BluetoothChangLister {
    void chang(String name, String address);
  }

  /**
   * Replaced by openPrinter and defaultConnection, closed and set to null by disConnect; the print
   * methods pass it to the width setup without checking it.
   */
  protected PrinterInstance mPrinter;

  protected Context context;

  protected ReactApplicationContext reactContext;

  protected String TAG = PrintfManager.class.getSimpleName();

  /**
   * Plain ArrayList with no synchronization; add allows duplicates, and mHandler iterates it for
   * each message.
   */
  protected List<BluetoothChangLister> bluetoothChangListerList = new ArrayList<>();

  /**
   * Set true only by a code 101 message and cleared by disConnect, so isConnect reflects the last
   * handler outcome rather than polling the device.
   */
  private boolean isHasPrinter = false;

  /**
   * Volatile because connection() sets it on a pool thread while isCONNECTING may be read from
   * another; mHandler clears it at the end of every message it handles, whatever the code.
   */
  private volatile boolean CONNECTING = false;

  public void addBluetoothChangLister(BluetoothChangLister bluetoothChangLister) {
    bluetoothChangListerList.add(bluetoothChangLister);
  }

  /**
   * The first call fixes both contexts; later calls with a different ReactApplicationContext still
   * return the same instance with the original contexts.
   */
  public static PrintfManager getInstance(ReactApplicationContext context) {
    if (PrintfManagerHolder.instance.context == null) {
      PrintfManagerHolder.instance.context = context.getApplicationContext();
    }
    if (PrintfManagerHolder.instance.reactContext == null) {
      PrintfManagerHolder.instance.reactContext = context;
    }
    return PrintfManagerHolder.instance;
  }

  public void setPrinter(PrinterInstance mPrinter) {
    this.mPrinter = mPrinter;
  }

  /**
   * Does nothing when no printer has been set; otherwise marks a connection in progress and opens
   * it, with the result arriving later as a handler message.
   */
  public void connection() {
    if (this.mPrinter != null) {
      CONNECTING = true;
      this.mPrinter.openConnection();
    }
  }

  public void setConnectSuccess(ConnectSuccess connectSuccess) {
    this.connectSuccess = connectSuccess;
  }

  /**
   * Null is ignored. Because add accepts duplicates and remove deletes only the first match, a
   * listener added twice stays registered once after one removal.
   */
  public void removeBluetoothChangLister(BluetoothChangLister bluetoothChangLister) {
    if (bluetoothChangLister == null) {
      return;
    }
    if (bluetoothChangListerList.contains(bluetoothChangLister)) {
      bluetoothChangListerList.remove(bluetoothChangLister);
    }
  }

  /**
   * Runs off the caller's thread. It saves the device name and address first, because the code 101
   * branch of mHandler reads them back to build the success event, then closes any previous
   * printer before replacing it.
   */
  public void openPrinter(final BluetoothDevice mDevice) {
    MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        SharedPreferencesManager.saveBluetoothName(context, mDevice.getName());
        SharedPreferencesManager.saveBluetoothAddress(context, mDevice.getAddress());
        if (mPrinter != null) {
          mPrinter.closeConnection();
        }
        setPrinter(new PrinterInstance(context, mDevice, mHandler));
        connection();
      }
    });
  }

  /**
   * Reports the flag last set by mHandler or disConnect, not a live check of the link.
   */
  public boolean isConnect() {
    return isHasPrinter;
  }

  /**
   * Asynchronous: the flag and printer are cleared on a pool thread, so isConnect may still return
   * true briefly after this returns.
   */
  public void disConnect() {
    MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        isHasPrinter = false;
        if(mPrinter != null) {
          mPrinter.closeConnection();
          mPrinter = null;
        }
      }
    });
  }

  public boolean isCONNECTING() {
    return CONNECTING;
  }

  /**
   * Reconnects to the address saved by an earlier openPrinter, looking only among bonded devices.
   * Nothing happens if no address was saved or no bonded device matches. Unlike connection(), it
   * runs on the caller's thread and leaves CONNECTING unchanged.
   */
  public void defaultConnection() {
    String address = SharedPreferencesManager.getBluetoothAddress(context);
    if (address == null) {
      return;
    }
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    Set<BluetoothDevice> devices = adapter.getBondedDevices();
    // Stops at the first device whose address equals the saved one exactly, using a case-sensitive
    // String.equals.
    for (BluetoothDevice device : devices) {
      if (device.getAddress().equals(address)) {
        /* Bluetooth printer */
        if (mPrinter != null) {
          mPrinter.closeConnection();
        }
        mPrinter = new PrinterInstance(context, device, mHandler);
        /* Open Printer */
        mPrinter.openConnection();
        break;
      }
    }
  }

  /**
   * Expects "spec" as a numeric string, "title", an int "type" and an optional "data" map. The
   * parameters are read on the caller's thread, so a non-numeric spec throws NumberFormatException
   * there, before any printing is queued.
   */
  public void printfPage(ReadableMap param) {
    if (param == null) {
      return;
    }
    final int pageSpec = Integer.parseInt(param.getString("spec"));
    final String pageTitle = param.getString("title");
    final int type = param.getInt("type");
    final ReadableMap data = param.getMap("data");
    MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        // Only a spec of exactly 58 selects the narrow setup; any other number, such as 80 or 76,
        // falls through to the 80 setup. The same test picks the dashed-rule length below.
        if (pageSpec == 58) {
          PrintUtils.setPrinterWidthBy58(mPrinter);
        } else {
          PrintUtils.setPrinterWidthBy80(mPrinter);
        }
        // 恢复其他设置
        PrintUtils.selectCommand(PrintUtils.RESET);
        // These calls pass no printer; mPrinter reaches PrintUtils only through the width call
        // above, so that call has to come first.
        PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
        PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
        PrintUtils.printText(pageTitle + "\n\n");
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
        // Type 2 selects the first title string and every other value selects the second, printed
        // at double height and width before NORMAL restores the size.
        PrintUtils.printText((type == 2 ? "发货单" : "购物单") + "\n\n");
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
        // Each of "header", "body" and "footer" is optional; a null data map prints only the title
        // block and the trailing feed.
        if (data != null) {
          if (data.hasKey("header")) {
            ReadableArray array = data.getArray("header");
            if (array != null && array.size() > 0) {
              for (int i=0; i<array.size(); i++) {
                ReadableMap map = array.getMap(i);
                // Number values are read as doubles and joined to the newline, so a value of 5
                // prints as "5.0"; any other type is read with getString.
                PrintUtils.printText(PrintUtils.printTwoData(map.getString("name"), (map.getType("value") == ReadableType.Number ? map.getDouble("value") : map.getString("value")) + "\n"));
              }
            }
          }
          if (data.hasKey("body")) {
            ReadableMap field = data.getMap("body");
            // The goods section prints only when the body has both goodsField, which holds the
            // column switches, and goodsList, which holds the rows.
            if (field != null && field.hasKey("goodsField") && field.hasKey("goodsList")) {
              ReadableMap goodsField = field.getMap("goodsField");
              ReadableArray goodsList = field.getArray("goodsList");
              if (pageSpec == 58) {
                printLineBy58();
              } else {
                printLineBy80();
              }
              PrintUtils.selectCommand(PrintUtils.BOLD);
              // Each missing switch counts as false. The same switch values later pick both the
              // bold header labels and the cells of every row, so the columns line up.
              boolean showName = false;
              if (goodsField.hasKey("Name")) {
                showName = goodsField.getBoolean("Name");
              }
              boolean showSpecValue = false;
              if (goodsField.hasKey("SpecValue")) {
                showSpecValue = goodsField.getBoolean("SpecValue");
              }
              if (showName && showSpecValue) {
                PrintUtils.printText(PrintUtils.printTwoData("商品名称", "商品规格" + "\n"));
              } else if (showName) {
                PrintUtils.printText("商品名称" + "\n");
              } else if (showSpecValue) {
                PrintUtils.printText("商品规格" + "\n");
              }
              boolean showGoodsCode = false;
              if (goodsField.hasKey("GoodsCode")) {
                showGoodsCode = goodsField.getBoolean("GoodsCode");
              }
              boolean showBarCode = false;
              if (goodsField.hasKey("BarCode")) {
                showBarCode = goodsField.getBoolean("BarCode");
              }
              boolean showPackageSpec = false;
              if (goodsField.hasKey("PackageSpec")) {
                showPackageSpec = goodsField.getBoolean("PackageSpec");
              }
              // Chooses the layout from the three code flags. For example, GoodsCode true, BarCode
              // false and PackageSpec true matches the third branch and gives a two-column line;
              // if all three are false, no line is printed.
              if (showGoodsCode && showBarCode && showPackageSpec) {
                PrintUtils.printText(PrintUtils.printThreeData("商品编号", "条码", "包装规格" + "\n"));
              } else if (showGoodsCode && showBarCode && !showPackageSpec) {
                PrintUtils.printText(PrintUtils.printTwoData("商品编号", "条码" + "\n"));
              } else if (showGoodsCode && !showBarCode && showPackageSpec) {
                PrintUtils.printText(PrintUtils.printTwoData("商品编号", "包装规格" + "\n"));
              } else if (!showGoodsCode && showBarCode && showPackageSpec) {
                PrintUtils.printText(PrintUtils.printTwoData("条码", "包装规格" + "\n"));
              } else if (showGoodsCode) {
                PrintUtils.printText("商品编号" + "\n");
              } else if (showBarCode) {
                PrintUtils.printText("条码" + "\n");
              } else if (showPackageSpec) {
                PrintUtils.printText("包装规格" + "\n");
              }
              boolean showAuxPrice = false;
              if (goodsField.hasKey("AuxPrice")) {
                showAuxPrice = goodsField.getBoolean("AuxPrice");
              }
              boolean showAuxQty = false;
              if (goodsField.hasKey("AuxQty")) {
                showAuxQty = goodsField.getBoolean("AuxQty");
              }
              boolean showAuxUnit = false;
              if (goodsField.hasKey("AuxUnit")) {
                showAuxUnit = goodsField.getBoolean("AuxUnit");
              }
              boolean showPayables = false;
              if (goodsField.hasKey("Payables")) {
                showPayables = goodsField.getBoolean("Payables");
              }
              // Combined heading for the quantity and unit column: both flags give the joined
              // label, one flag gives its own label, and neither leaves it empty, which the
              // branches below never print.
              String hename = "";
              if (showAuxQty && showAuxUnit) {
                hename = "数量/单位";
              } else if (showAuxQty) {
                hename = "数量";
              } else if (showAuxUnit) {
                hename = "单位";
              }
              // Treats quantity or unit as one middle column. For example, AuxPrice and Payables
              // true with both quantity flags false matches the third branch and gives price and
              // subtotal in two columns.
              if (showAuxPrice && (showAuxQty || showAuxUnit) && showPayables) {
                PrintUtils.printText(PrintUtils.printThreeData("单价", hename, "小计" + "\n"));
              } else if (showAuxPrice && (showAuxQty || showAuxUnit) && !showPayables) {
                PrintUtils.printText(PrintUtils.printTwoData("单价", hename + "\n"));
              } else if (showAuxPrice && !showAuxQty && !showAuxUnit && showPayables) {
                PrintUtils.printText(PrintUtils.printTwoData("单价", "小计" + "\n"));
              } else if (!showAuxPrice && (showAuxQty || showAuxUnit) && showPayables) {
                PrintUtils.printText(PrintUtils.printTwoData(hename, "小计" + "\n"));
              } else if (showAuxPrice) {
                PrintUtils.printText("单价" + "\n");
              } else if (showAuxQty || showAuxUnit) {
                PrintUtils.printText(hename + "\n");
              } else if (showPayables) {
                PrintUtils.printText("小计" + "\n");
              }
              if (pageSpec == 58) {
                printLineBy58();
              } else {
                printLineBy80();
              }
              // Bold stays on from the start of the header labels through the second dashed rule
              // and is cancelled here, before the item rows.
              PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
              if (goodsList != null && goodsList.size() > 0) {
                for (int i=0; i<goodsList.size(); i++) {
                  ReadableMap map = goodsList.getMap(i);
                  // Missing keys default to an empty string or zero, so a row can omit any field.
                  // Present keys must have the matching type, because getString, getDouble and
                  // getInt are called directly.
                  String Name = "";
                  if (map.hasKey("Name")) {
                    Name = map.getString("Name");
                  }
                  String SpecValue = "";
                  if (map.hasKey("SpecValue")) {
                    SpecValue = map.getString("SpecValue");
                  }
                  String GoodsCode = "";
                  if (map.hasKey("GoodsCode")) {
                    GoodsCode = map.getString("GoodsCode");
                  }
                  String BarCode = "";
                  if (map.hasKey("BarCode")) {
                    BarCode = map.getString("BarCode");
                  }
                  String PackageSpec = "";
                  if (map.hasKey("PackageSpec")) {
                    PackageSpec = map.getString("PackageSpec");
                  }
                  String AuxUnit = "";
                  if (map.hasKey("AuxUnit")) {
                    AuxUnit = map.getString("AuxUnit");
                  }
                  Double AuxPrice = 0.0;
                  if (map.hasKey("AuxPrice")) {
                    AuxPrice = map.getDouble("AuxPrice");
                  }
                  Integer AuxSalesIntegral = 0;
                  if (map.hasKey("AuxSalesIntegral")) {
                    AuxSalesIntegral = map.getInt("AuxSalesIntegral");
                  }
                  Double AuxQty = 0.0;
                  if (map.hasKey("AuxQty")) {
                    AuxQty = map.getDouble("AuxQty");
                  }
                  Double Payables = 0.0;
                  if (map.hasKey("Payables")) {
                    Payables = map.getDouble("Payables");
                  }
                  Integer PayableIntegral = 0;
                  if (map.hasKey("PayableIntegral")) {
                    PayableIntegral = map.getInt("PayableIntegral");
                  }
                  // Mirrors the header branches exactly, so each row cell falls under the label
                  // chosen for the same flag combination.
                  if (showName && showSpecValue) {
                    PrintUtils.printText(PrintUtils.printTwoData(Name, SpecValue + "\n"));
                  } else if (showName) {
                    PrintUtils.printText(Name + "\n");
                  } else if (showSpecValue) {
                    PrintUtils.printText(SpecValue + "\n");
                  }
                  if (showGoodsCode && showBarCode && showPackageSpec) {
                    PrintUtils.printText(PrintUtils.printThreeData(GoodsCode, BarCode, PackageSpec + "\n"));
                  } else if (showGoodsCode && showBarCode && !showPackageSpec) {
                    PrintUtils.printText(PrintUtils.printTwoData(GoodsCode, BarCode + "\n"));
                  } else if (showGoodsCode && !showBarCode && showPackageSpec) {
                    PrintUtils.printText(PrintUtils.printTwoData(GoodsCode, PackageSpec + "\n"));
                  } else if (!showGoodsCode && showBarCode && showPackageSpec) {
                    PrintUtils.printText(PrintUtils.printTwoData(BarCode, PackageSpec + "\n"));
                  } else if (showGoodsCode) {
                    PrintUtils.printText(GoodsCode + "\n");
                  } else if (showBarCode) {
                    PrintUtils.printText(BarCode + "\n");
                  } else if (showPackageSpec) {
                    PrintUtils.printText(PackageSpec + "\n");
                  }
                  // Two decimals plus an optional points suffix. For example, AuxPrice 12.5 with
                  // AuxSalesIntegral 3 gives "12.50+3积分", while an integral of 0 gives "12.50".
                  String val1 = String.format("%.2f", AuxPrice) + (AuxSalesIntegral > 0 ? "+" + AuxSalesIntegral + "积分" : "");
                  String val2 = "";
                  // With both flags set, quantity 2 and unit "box" give "2.00box"; with only the
                  // unit flag set, just "box".
                  if (showAuxQty && showAuxUnit) {
                    val2 = String.format("%.2f", AuxQty) + AuxUnit;
                  } else if (showAuxQty) {
                    val2 = String.format("%.2f", AuxQty);
                  } else if (showAuxUnit) {
                    val2 = AuxUnit;
                  }
                  // Built the same way as val1. For example, Payables 25 with PayableIntegral 0
                  // gives "25.00".
                  String val3 = String.format("%.2f", Payables) + (PayableIntegral > 0 ? "+" + PayableIntegral + "积分" : "");
                  if (showAuxPrice && (showAuxQty || showAuxUnit) && showPayables) {
                    PrintUtils.printText(PrintUtils.printThreeData(val1, val2, val3 + "\n"));
                  } else if (showAuxPrice && (showAuxQty || showAuxUnit) && !showPayables) {
                    PrintUtils.printText(PrintUtils.printTwoData(val1, val2 + "\n"));
                  } else if (showAuxPrice && !showAuxQty && !showAuxUnit && showPayables) {
                    PrintUtils.printText(PrintUtils.printTwoData(val1, val3 + "\n"));
                  } else if (!showAuxPrice && (showAuxQty || showAuxUnit) && showPayables) {
                    PrintUtils.printText(PrintUtils.printTwoData(val2, val3 + "\n"));
                  } else if (showAuxPrice) {
                    PrintUtils.printText(val1 + "\n");
                  } else if (showAuxQty || showAuxUnit) {
                    PrintUtils.printText(val2 + "\n");
                  } else if (showPayables) {
                    PrintUtils.printText(val3 + "\n");
                  }
                }
              }
            }
          }
          // The separating rule prints whenever the key exists, even when the footer array is
          // empty or null.
          if (data.hasKey("footer")) {
            if (pageSpec == 58) {
              printLineBy58();
            } else {
              printLineBy80();
            }
            ReadableArray array = data.getArray("footer");
            if (array != null && array.size() > 0) {
              for (int i=0; i<array.size(); i++) {
                ReadableMap map = array.getMap(i);
                PrintUtils.printText(PrintUtils.printTwoData(map.getString("name"), (map.getType("value") == ReadableType.Number ? map.getDouble("value") : map.getString("value")) + "\n"));
              }
            }
          }
        }
        // Blank lines after the content feed the paper out past the last printed line.
        PrintUtils.printText("\n\n\n\n");
      }});
  }

  /**
   * Prints a fixed sample receipt with hard-coded rows, following the same order of width, reset,
   * title, bold header and dashed rules as printfPage. The width is set with mPrinter as it
   * stands, without a connection check.
   */
  public void printfTest(final int pageSpec, final String pageTitle) {
    MainApplication.getInstance().getCachedThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        if (pageSpec == 58) {
          PrintUtils.setPrinterWidthBy58(mPrinter);
        } else {
          PrintUtils.setPrinterWidthBy80(mPrinter);
        }
        // 恢复其他设置
        PrintUtils.selectCommand(PrintUtils.RESET);
        PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
        PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
        PrintUtils.printText(pageTitle + "\n\n");
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
        PrintUtils.printText("桌号：1号桌" + "\n\n");
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
        PrintUtils.printText(PrintUtils.printTwoData("订单编号", "201507161515" + "\n"));
        PrintUtils.printText(PrintUtils.printTwoData("点菜时间", "2022-02-14 10:46" + "\n"));
        PrintUtils.printText(PrintUtils.printTwoData("上菜时间", "2022-02-14 11:46" + "\n"));
        PrintUtils.printText(PrintUtils.printTwoData("人数：2人", "收银员：张三" + "\n"));
        if (pageSpec == 58) {
          printLineBy58();
        } else {
          printLineBy80();
        }
        PrintUtils.selectCommand(PrintUtils.BOLD);
        PrintUtils.printText(PrintUtils.printThreeData("项目", "数量", "金额" + "\n"));
        if (pageSpec == 58) {
          printLineBy58();
        } else {
          printLineBy80();
        }
        PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
        PrintUtils.printText(PrintUtils.printThreeData("面", "1", "0.00" + "\n"));
        PrintUtils.printText(PrintUtils.printThreeData("米饭", "1", "6.00" + "\n"));
        PrintUtils.printText(PrintUtils.printThreeData("铁板烧", "1", "26.00" + "\n"));
        PrintUtils.printText(PrintUtils.printThreeData("一个测试", "1", "226.00" + "\n"));
        PrintUtils.printText(PrintUtils.printThreeData("牛肉面啊啊", "1", "2226.00" + "\n"));
        PrintUtils.printText(PrintUtils.printThreeData("牛肉面啊啊啊牛肉面啊啊啊", "888", "98886.00" + "\n"));
        if (pageSpec == 58) {
          printLineBy58();
        } else {
          printLineBy80();
        }
        PrintUtils.printText(PrintUtils.printTwoData("合计", "53.50" + "\n"));
        PrintUtils.printText(PrintUtils.printTwoData("抹零", "3.50" + "\n"));
        if (pageSpec == 58) {
          printLineBy58();
        } else {
          printLineBy80();
        }
        PrintUtils.printText(PrintUtils.printTwoData("应收", "50.00" + "\n"));
        if (pageSpec == 58) {
          printLineBy58();
        } else {
          printLineBy80();
        }
        PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
        PrintUtils.printText("备注：不要辣、不要香菜");
        PrintUtils.printText("\n\n\n\n");
      }});
  }

  /**
   * Dashed rule for the narrow 58 layout; printLineBy80 prints a longer one for every other spec.
   */
  private void printLineBy58() {
    PrintUtils.printText("--------------------------------" + "\n");
  }

  private void printLineBy80() {
    PrintUtils.printText("------------------------------------------------" + "\n");
  }

  /**
   * Receives connection results from each PrinterInstance built in this class. The existing case
   * comments label 101 as connected, 102 as connection failed and 103 as disconnected.
   */
  public Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Defaults that stay in place for every code except 101, so listeners then get the "not
      // connected" string as both name and address.
      String bluetoothName = context.getString(R.string.no_connect_blue_tooth);
      String bluetoothAddress = bluetoothName;
      WritableMap ret = Arguments.createMap();
      // The raw message code is always included, so JavaScript receives an event even for unknown
      // codes; those events carry no "message" or "data".
      ret.putInt("code", msg.what);
      switch (msg.what) {
        // connection failed
        case 102:
          disConnect();
          ret.putString("message", context.getString(R.string.connection_fail));
          break;

        // disconnected
        case 103:
          disConnect();
          ret.putString("message", context.getString(R.string.bluetooth_disconnect));
          break;

        // connected
        case 101:
          // The name and address come from preferences, not from the message, so they are the ones
          // saved by the most recent openPrinter call.
          isHasPrinter = true;
          bluetoothName = SharedPreferencesManager.getBluetoothName(context);
          bluetoothAddress = SharedPreferencesManager.getBluetoothAddress(context);
          if (connectSuccess != null) {
            connectSuccess.success();
          }
          ret.putString("data", bluetoothAddress);
          ret.putString("message", bluetoothName + context.getString(R.string.connection_success));
          break;

        default:
          break;
      }
      // The event is sent before the listeners run, once per message.
      BlePrinterModule.sendEvent(reactContext, "ble_connect", ret);
      for (BluetoothChangLister bluetoothChangLister : bluetoothChangListerList) {
        bluetoothChangLister.chang(bluetoothName, bluetoothAddress);
      }
      // Cleared last, so isCONNECTING stays true until the event and every listener call have
      // finished.
      CONNECTING = false;
    }
  };
}
