// Stand-in for androidx.profileinstaller.ProfileInstallerInitializer (AAR-only library): the start-up initializer that TaskDispatcher kind 7 runs for.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
