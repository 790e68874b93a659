// Stand-in for the two BLE controllers the app is run against (devices: not rebuilt): their register maps, and
// `attach`, which powers them on through Robolectric's Bluetooth shadows (see BlePeripheral.kt).
//  - "SC-CR10": Nordic UART service, type xCR10, firmware 600 (has LoRa), profile xCR10_v600.json.
//  - "SC-DI20": xPress/BGX service, type xDI20, firmware 410 (no LoRa), profile xDI20_v410.json.
// Each map holds every register of its profile except 299, which the firmware lacks (the app shows it unknown).
package stubs

object BleControllers {
    const val CR10 = "SC-CR10"
    const val DI20 = "SC-DI20"
    const val CR10_ADDRESS = "C0:10:00:00:06:00"
    const val DI20_ADDRESS = "D1:20:00:00:04:10"

    private val cr10Registers: Map<Int, Long> = mapOf(
        // live values: temperature, humidity, CO2, outputs, relays, alarm, supply, pressure, dew point, flow,
        // run time, inputs, signal
        100 to 215, 101 to 453, 102 to 612, 103 to 500, 104 to 0, 105 to 1, 106 to 0, 107 to 0, 108 to 2410,
        109 to 10132, 110 to 0xFFDD, 111 to 124, 112 to 1234, 113 to 1205, 114 to 400, 115 to 78,
        // control and alarm settings
        200 to 220, 201 to 5, 202 to 2, 203 to 80, 210 to 800, 211 to 60, 212 to 1,
        // communications: Modbus address 1, 19200 baud, no parity, 1 stop bit
        800 to 1, 801 to 1, 802 to 0, 803 to 0,
        // LoRaWAN: AppKey 840..843, DevEUI/AppEUI 844/845, join retry 30 s, transmission index 4 (5 min),
        // version 3, confirmed-uplink index 1 + rejoin 3, ADR on
        840 to 0x1A2B, 841 to 0x3C4D, 842 to 0x5E6F, 843 to 0x7081, 844 to 0x00A1, 845 to 0x00B2,
        846 to 30, 847 to 4, 875 to 3, 876 to 0x13, 878 to 0x08,
        // service
        900 to 0xFFFE, 901 to 1520,
    )

    private val di20Registers: Map<Int, Long> = mapOf(
        100 to 1205, 101 to 880, 102 to 0, 103 to 42, 104 to 231,
        200 to 1, 201 to 0, 210 to 0, 211 to 0xFFF6,
        800 to 7, 801 to 0, 802 to 1, 803 to 0,
        900 to 1000,
    )

    /** A fresh controller, as delivered, for [name] ("SC-CR10" or "SC-DI20"). */
    fun controller(name: String): Controller = when (name) {
        CR10 -> Controller("xCR10", 600, cr10Registers)
        DI20 -> Controller("xDI20", 410, di20Registers)
        else -> error("no controller named $name")
    }

    /** Powers on the named controllers (default both, or those the property `ble` lists, e.g. -Dble=SC-DI20) on their
     *  BLE modules; they advertise until powered off. */
    fun attach(vararg names: String = System.getProperty("ble", "$CR10,$DI20").split(',').toTypedArray()): List<BlePeripheral> =
        names.map { name ->
        when (name) {
            CR10 -> BlePeripheral(CR10_ADDRESS, name, BlePeripheral.Service.NORDIC_UART, controller(name))
            else -> BlePeripheral(DI20_ADDRESS, name, BlePeripheral.Service.XPRESS, controller(name))
        }.also { it.powerOn() }
    }
}
