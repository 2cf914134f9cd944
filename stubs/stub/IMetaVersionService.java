/*
 * Stand-in: part of the stand-in middleware server of stubs/ (see the README), not of the
 * framework itself.
 */
package stub;

/**
 * The version of the server's component metadata; a client keeps the metas it looked up in a
 * file named after it.
 */
public interface IMetaVersionService {
    String getVersion();
}
