package net.fenmeno.crash;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The "Crash" plugin, which MainActivity registers before the Capacitor bridge is built. */
@CapacitorPlugin(name = "Crash")
public class CrashPlugin extends Plugin {}
