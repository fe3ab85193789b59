// Stand-in for tgio's RNCryptorNative (not served by the registry). The files it decrypts are
// configs that the code hides from a reader, so by the project's rule this stand-in decodes
// nothing: it answers as the library does for data it cannot decrypt, with an empty string.
package tgio.rncryptor;

public class RNCryptorNative {

    public String decrypt(String encrypted, String password) {
        return "";
    }
}
