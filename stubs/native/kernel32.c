/*
 * Stand-in for the Windows kernel32 library on Linux (built as libkernel32.so and found through
 * -Djna.library.path). It holds only the calls the program makes through JNA: the wake lock's
 * SetThreadExecutionState, and GetLastError / FormatMessageW / LocalFree, which jna-platform's
 * Kernel32Util uses to describe a failed Crypt32 call. SetLastError is for the Crypt32 stand-in.
 * When KERNEL32_STUB_LOG names a file, every execution state set is appended to it.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <wchar.h>

static __thread uint32_t execution_state = 0;
static __thread uint32_t last_error = 0;

uint32_t SetThreadExecutionState(uint32_t flags) {
    uint32_t previous = execution_state;
    execution_state = flags;
    const char *log = getenv("KERNEL32_STUB_LOG");
    if (log) {
        FILE *f = fopen(log, "a");
        if (f) {
            fprintf(f, "SetThreadExecutionState 0x%08x (previous 0x%08x)\n", flags, previous);
            fclose(f);
        }
    }
    return previous;
}

void SetLastError(uint32_t code) { last_error = code; }

uint32_t GetLastError(void) { return last_error; }

#define FORMAT_MESSAGE_ALLOCATE_BUFFER 0x00000100

/* Writes the text of a Windows error code; with ALLOCATE_BUFFER the buffer is the caller's to LocalFree. */
uint32_t FormatMessageW(uint32_t flags, const void *source, uint32_t messageId, uint32_t languageId,
                        wchar_t *buffer, uint32_t size, void *arguments) {
    (void) source; (void) languageId; (void) arguments;
    wchar_t text[128];
    switch (messageId) {
        case 13: swprintf(text, 128, L"The data is invalid."); break;
        case 87: swprintf(text, 128, L"The parameter is incorrect."); break;
        default: swprintf(text, 128, L"Unknown error 0x%08x.", messageId);
    }
    size_t length = wcslen(text);
    wchar_t *target = buffer;
    if (flags & FORMAT_MESSAGE_ALLOCATE_BUFFER) {
        target = calloc(length + 1, sizeof(wchar_t));
        if (!target) return 0;
        *(wchar_t **) buffer = target;
    } else if (size <= length) {
        last_error = 122; /* ERROR_INSUFFICIENT_BUFFER */
        return 0;
    }
    wcscpy(target, text);
    return (uint32_t) length;
}

void *LocalFree(void *memory) {
    free(memory);
    return NULL;
}
