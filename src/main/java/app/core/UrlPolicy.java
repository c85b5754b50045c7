/*
 * Checks URLs and app integrity for the app's web content. It decides which https hosts are the
 * app's own, the main site or payment providers, and whether a page path needs screen capture
 * blocked. It also checks whether the installed package is signed with an expected certificate.
 * Host checks accept only the https scheme and lowercase the host with Locale.ROOT. Exceptions in
 * applySecureFlag and hasValidSignature are caught and mapped to a default instead of propagating.
 */
package app.core;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Window;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class UrlPolicy {
	/**
	 * Matched exactly, so a subdomain not listed here is not an app host.
	 */
	public static final Set APP_HOSTS = SetsKt.setOf(new String[]{"appsite.example", "www.appsite.example", "arts.appsite.example", "premium.appsite.example", "portal.example", "vaultplay.example", "orbit-hub.example"});
	/**
	 * Each entry matches as an exact host or as any subdomain of it.
	 */
	public static final List PAYMENT_HOSTS = CollectionsKt.listOf(new String[]{"mercadopago.com.br", "mercadopago.com", "mercadolivre.com.br", "mpago.la", "asaas.com"});
	/**
	 * Compared as prefixes of the lowercased path.
	 */
	public static final List SECURE_PATHS = CollectionsKt.listOf(new String[]{"/wp-login", "/registrar"});
	// SHA-256 fingerprints of the certificates the app may be signed with.
	public static final Set TRUSTED_SIGNATURES = SetsKt.setOf(new String[]{"1E54998BC1DDA206F111A19730A25A4C615DDE9508E4C502E1B45C1DC4C27E81"});

	// Sets FLAG_SECURE while the page path starts with one of SECURE_PATHS.
	public static void applySecureFlag(Window window, String url) {
		// Used as the path when the URL has none or parsing throws.
		Object obj = "";
		Object path;
		try {
			String rawPath = Uri.parse(url).getPath();
			if (rawPath != null) {
				// Lowercasing with Locale.ROOT makes /WP-Login match /wp-login on any device
				// language.
				path = rawPath.toLowerCase(Locale.ROOT);
				Intrinsics.checkNotNullExpressionValue(path, "toLowerCase(...)");
			} else {
				path = obj;
			}
		} catch (Throwable th) {
			path = ResultKt.createFailure(th);
		}
		boolean failed = path instanceof Result.Failure;
		if (failed) {
			path = obj;
		}
		String lowerPath = (String) path;
		List list = SECURE_PATHS;
		if (list != null) {
			for (Object prefix : list) {
				if (StringsKt.startsWith(lowerPath, (String) prefix, false)) {
					// 8192 is WindowManager.LayoutParams.FLAG_SECURE. Example: the path
					// /registrar/step2 starts with /registrar, so the flag is set.
					window.addFlags(8192);
					return;
				}
			}
			// Clearing the flag when nothing matches removes it if an earlier secure page left it
			// set.
			window.clearFlags(8192);
			return;
		}
		window.clearFlags(8192);
	}

	public static boolean isPaymentUrl(Uri uri) {
		if (Intrinsics.areEqual(uri.getScheme(), "https")) {
			String host = uri.getHost();
			if (host != null) {
				String lowerCase = host.toLowerCase(Locale.ROOT);
				Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
				List list = PAYMENT_HOSTS;
				if (list != null) {
					Iterator it = list.iterator();
					while (it.hasNext()) {
						String paymentHost = (String) it.next();
						// Suffix matching includes the dot, so sub.mpago.la counts but xmpago.la
						// does not.
						if (lowerCase.equals(paymentHost) || StringsKt.endsWith(lowerCase, "." + paymentHost, false)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean isMainSite(Uri uri) {
		if (Intrinsics.areEqual(uri.getScheme(), "https")) {
			String host = uri.getHost();
			if (host != null) {
				String lowerCase = host.toLowerCase(Locale.ROOT);
				Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
				// Only these two exact hosts count; the other app hosts are not the main site.
				if (lowerCase.equals("appsite.example") || lowerCase.equals("www.appsite.example")) {
					return true;
				}
			}
		}
		return false;
	}

	// Compares the SHA-256 of the signing certificates with the expected fingerprint.
	public static boolean hasValidSignature(BaseActivity baseActivity) {
		Object result;
		try {
			PackageManager packageManager = baseActivity.getPackageManager();
			boolean matches = false;
			Signature[] signatureArr;
			if (Build.VERSION.SDK_INT >= 28) {
				// 134217728 is GET_SIGNING_CERTIFICATES, which fills signingInfo on API 28 and
				// later.
				SigningInfo signingInfo = packageManager.getPackageInfo(baseActivity.getPackageName(), 134217728).signingInfo;
				if (signingInfo == null) {
					return false;
				}
				// With several signers the current signers are checked; with one, the signing
				// certificate history is checked.
				signatureArr = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
			} else {
				// 64 is GET_SIGNATURES, used before API 28.
				signatureArr = packageManager.getPackageInfo(baseActivity.getPackageName(), 64).signatures;
			}
			if (signatureArr == null) {
				return false;
			}
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			for (Signature signature : signatureArr) {
				byte[] digest = messageDigest.digest(signature.toByteArray());
				Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
				// Each digest byte is formatted by ByteFormatter(2) and joined with no separator
				// into one string.
				String fingerprint = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteFormatter(2));
				// Comparison ignores case, and any one matching certificate is enough.
				if (StringsKt.equals(fingerprint, "1E54998BC1DDA206F111A19730A25A4C615DDE9508E4C502E1B45C1DC4C27E81", true)) {
					matches = true;
					break;
				}
			}
			result = matches;
		} catch (Throwable th) {
			result = ResultKt.createFailure(th);
		}
		// Any exception, such as a missing package or digest algorithm, yields false.
		if (result instanceof Result.Failure) {
			result = Boolean.FALSE;
		}
		return ((Boolean) result).booleanValue();
	}

	public static boolean isAppUrl(Uri uri) {
		Intrinsics.checkNotNullParameter(uri, "uri");
		if (Intrinsics.areEqual(uri.getScheme(), "https")) {
			String host = uri.getHost();
			if (host != null) {
				String lowerCase = host.toLowerCase(Locale.ROOT);
				Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
				// Exact host lookup; a scheme other than https or a missing host gives false.
				return APP_HOSTS.contains(lowerCase);
			}
		}
		return false;
	}
}
