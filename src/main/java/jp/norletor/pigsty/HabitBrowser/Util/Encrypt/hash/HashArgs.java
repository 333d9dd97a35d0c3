/*
 * Holds the inputs and result for one hash run. The algorithm starts as MD5, and the text output
 * is the binary digest written as hex.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.hash;

import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.AbstractEncryptArgs;

public class HashArgs extends AbstractEncryptArgs {
    private HashType hashType = HashType.MD5;
    public HashType getHashType() {
        return hashType;
    }
    @Override public String getOutputString() {
        return toHexString(getOutputBinary());
    }
    public void setHashType(HashType hashType) {
        this.hashType = hashType;
    }
}
