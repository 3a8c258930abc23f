/*
 * Stand-in for JNA's StdCallLibrary on Linux, put ahead of JNA on the start command's class path.
 * jna-platform declares Kernel32 and Crypt32 as stdcall libraries, a calling convention JNA has
 * only on Windows; this same interface without the alternate calling convention lets those calls
 * reach the stand-in libraries in stubs/native with the C convention, the only one Linux has.
 */
package com.sun.jna.win32;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;

public interface StdCallLibrary extends Library {
    int STDCALL_CONVENTION = Function.ALT_CONVENTION;
    /**
     * Null; JNA's own is a StdCallFunctionMapper.
     */
    FunctionMapper FUNCTION_MAPPER = null;

    interface StdCallCallback extends Callback {
    }
}
