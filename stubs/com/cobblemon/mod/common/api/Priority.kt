// Stand-in for the Pokemon mod's event priority.
package com.cobblemon.mod.common.api

enum class Priority { NORMAL }
