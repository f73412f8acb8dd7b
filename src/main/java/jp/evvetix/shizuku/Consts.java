/*
 * Holds shared constants: primary and mirror URLs for the boot JSON and its special and test
 * variants, a compile-time debug flag with a settable runtime twin, and file paths under the app's
 * private data directory.
 */
package jp.evvetix.shizuku;

public class Consts{
	public final static String[] BOOT_URL = {
		"http://boot-primary.example/boot/android_boot.json",

		"http://boot-mirror.example/app/boot/android_boot.json",		
	};
	public final static String[] BOOT_SPECIAL_URL = {
		"http://boot-primary.example/boot/android_boot2.json",

		"http://boot-mirror.example/app/boot/android_boot2.json",		
	};
	public final static String[] BOOT_TEST_URL = {
			"http://boot-primary.example/boot/android_boot_test.json",
			"http://boot-primary.example/boot/android_boot_test.json",
			"http://boot-primary.example/boot/android_boot_test.json",
			"http://boot-primary.example/boot/android_boot_test.json",
			
			"http://boot-primary.example/boot/android_boot_test.json",

		};
	
	public final static boolean DEBUG = false;
	/**
	 * Unlike DEBUG, this is not final, so any code can switch it at runtime.
	 */
	public static boolean isDebugMode = false;

	public final static String DEFAULT_FILE = "/data/data/jp.evvetix.shizuku";
	/**
	 * Built from DEFAULT_FILE, so this is /data/data/jp.evvetix.shizuku/boot.json and INDEX_FILE
	 * sits beside it.
	 */
	public final static String BOOT_FILE = DEFAULT_FILE + "/boot.json";
	public final static String INDEX_FILE = DEFAULT_FILE + "/index.json";
	
}
