package android.app.wallpaper;

/**
 * Test helper: Robolectric 4.18.1's ShadowWallpaperManager names this class, which android-all 15
 * (SDK 35) lacks, so WallpaperManager can't load under the test runner without it.
 */
public final class WallpaperDescription {
}
