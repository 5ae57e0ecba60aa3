// Load-time entry of the Live Inspect shim. dyld runs the constructor below as soon as
// DYLD_INSERT_LIBRARIES injects EvtaVoShim.dylib into the app; it hands over to the Swift side.
#import <Foundation/Foundation.h>

extern void wtf_evtavo_start(void);

__attribute__((constructor))
static void EvtaVoBootStart(void) {
    // The main queue runs once the app has finished launching, so the shim never delays startup.
    dispatch_async(dispatch_get_main_queue(), ^{
        wtf_evtavo_start();
    });
}
