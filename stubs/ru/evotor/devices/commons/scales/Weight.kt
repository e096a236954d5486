// Stand-in for the Evotor SDK, written for this build: a weighing from the scales.
package ru.evotor.devices.commons.scales

import java.math.BigDecimal

class Weight(val weightInGrams: BigDecimal, val isSupportedStable: Boolean = true, val isStable: Boolean = true)
