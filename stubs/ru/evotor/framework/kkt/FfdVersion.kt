// Stand-in for the Evotor SDK, written for this build: fiscal document format versions.
package ru.evotor.framework.kkt

enum class FfdVersion { V_1_0, V_1_0_5, V_1_1, V_1_2 }
