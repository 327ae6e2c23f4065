// Stand-in for kellinwood's zipsigner library (kellinwood.security.zipsigner.ZipSigner), which is not served.
// The app only creates one and hands it to CustomKeySigner.signZip, which does the signing.
package kellinwood.security.zipsigner;

public class ZipSigner {

	public ZipSigner() {
	}
}
