/*
 * Names four app lifecycle phases, declared from bootstrap through exit.
 */
package com.zalrinix.android.update

enum class ApplicationState {
    BOOTSTRAP,
    UPDATING,
    RUNNING,
    EXITING
}
