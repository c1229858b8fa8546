package security;

/**
 * The file keys delivered with the synchronised files. Nothing reads them, so none are kept.
 */
public class KeyStore {
}
