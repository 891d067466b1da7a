/*
 * Protects APDU exchanges with encryption and a counter-bound MAC. create hashes the random values
 * rn1 to rn4 from a BleConnectionManager into an encryption key and a MAC key, and builds the
 * starting counter from rn3 and rn4. wrap encrypts and MACs a command, and verifyResponse checks a
 * response MAC and its status word. Both first move the counter by a step that counterStep picks
 * from the previous phase. reset returns counter and phase to their starting values, and an
 * optional key pair is reached through protect and establishmentResult.
 */
package com.assaabloy.seos.access.internal.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandIdResolver extends SecureSessionBase
{
    private static final Logger log = LoggerFactory.getLogger(CommandIdResolver.class);
    /**
     * Three fixed bytes that start every hash input in create.
     */
    private static final byte[] PREFIX = HexUtils.toBytes("000000");
    /**
     * Supplies the filler bytes appended by pad.
     */
    private final Padding.Filler random = new Padding.DefaultFiller();

    private final EncryptionAlgorithm algorithm;
    /**
     * Counter as built by create; reset and establishmentResult read it, while counter is the
     * value that addToCounter changes in place.
     */
    private byte[] initialCounter;
    private byte[] counter;
    /**
     * Last phase that moved the counter; counterStep uses it to pick the next step size.
     */
    private Phase phase = Phase.INITIALIZED;
    /**
     * Optional key pair used only by protect and reported by establishmentResult; null until one
     * is supplied.
     */
    private SymmetricKeyPair keyPair;

    public static CommandIdResolver create(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm algorithm, BleConnectionManager context)
    {
        FluentOutputStream derivationBuffer = new FluentOutputStream();
        // Each round appends one digest, and rounds continue until the buffer holds at least twice
        // keySize bytes. If keySize is 16, one SHA-256 round (32 bytes) is enough, while SHA-1
        // needs two (20, then 40 bytes). subKeyIdSeed starts at 1 and rises each round so the
        // inputs differ.
        for (byte subKeyIdSeed = 0x01; derivationBuffer.size() < encryptionAlgorithm.keySize() << 1; subKeyIdSeed++)
        {
            byte[] rn1Prefix = Arrays.copyOf(context.rn1, context.rn1.length);
            // Arrays.copyOf cuts rn1 to keySize/2 bytes, or pads it with zero bytes when it is
            // shorter; rn2 is treated the same way below.
            rn1Prefix = Arrays.copyOf(rn1Prefix, encryptionAlgorithm.keySize()/2);

            byte[] rn2Prefix = Arrays.copyOf(context.rn2, context.rn2.length);
            rn2Prefix = Arrays.copyOf(rn2Prefix, encryptionAlgorithm.keySize()/2);

            FluentOutputStream fos = new FluentOutputStream();
            // The hash input is PREFIX, the round seed, the two prefixes, the algorithm id written
            // twice, then all of rn3 and rn4.
            byte[] dataToHash = fos.write(PREFIX)
                    .write(subKeyIdSeed)
                    .write(rn1Prefix)
                    .write(rn2Prefix)
                    .write(encryptionAlgorithm.algorithmId()).write(encryptionAlgorithm.algorithmId())
                    .write(Arrays.copyOf(context.rn3, context.rn3.length)).write(Arrays.copyOf(context.rn4, context.rn4.length))
                    .toByteArray();

            Digest hashAlgorithm;
            switch (algorithm)
            {
                case SHA_1:
                    hashAlgorithm = new SHA1Digest();
                    break;
                case SHA_256:
                    hashAlgorithm = new SHA256Digest();
                    break;
                default:
                    throw new SeosException("Hash algorithm not supported: " + algorithm);
            }
            hashAlgorithm.update(dataToHash, 0, dataToHash.length);
            byte[] code = new byte[hashAlgorithm.getDigestSize()];
            hashAlgorithm.doFinal(code, 0);

            derivationBuffer.write(code);
        }

        byte[] finalDerivationBuffer = derivationBuffer.toByteArray();
        // Fixed offsets: bytes 0 to 15 become the encryption key and 16 to 31 the MAC key, so the
        // loop must have produced at least 32 bytes.
        byte[] encryptionKey = Arrays.copyOfRange(finalDerivationBuffer, 0, 16);
        byte[] macKey = Arrays.copyOfRange(finalDerivationBuffer, 16, 32);
        var keyDerivationResult = new KeyDerivationResult(
                new SymmetricKeyBc(encryptionAlgorithm, encryptionKey),
                new SymmetricKeyBc(encryptionAlgorithm, macKey));

        byte[] rn4Copy = Arrays.copyOf(context.rn4, context.rn4.length);
        byte[] rn3Copy = Arrays.copyOf(context.rn3, context.rn3.length);
        int size = encryptionAlgorithm.blockSize();
        // The starting counter is blockSize/2 bytes of rn3 followed by blockSize/2 bytes of rn4,
        // zero-padded if shorter; with a 16-byte block that is 8 bytes of each.
        byte[] intialSseCounter = new FluentOutputStream()
                                      .write(Arrays.copyOf(rn3Copy, size / 2))
                                      .write(Arrays.copyOf(rn4Copy, size / 2)).toByteArray();

        return new CommandIdResolver(encryptionAlgorithm, keyDerivationResult.encryptionKey(), keyDerivationResult.macKey(), intialSseCounter);
    }

    /**
     * Appends filler up to the next block boundary, or a whole extra block when the input is
     * already aligned, so the output is never shorter than one block. With 16-byte blocks, 5 bytes
     * get 11 filler bytes, 16 bytes get 16, and an empty array becomes one block of filler.
     */
    private byte[] pad(byte[] in)
    {
        var tempOut = new ByteArrayOutputStream();
        tempOut.write(in, 0, in.length);
        int paddingLength = algorithm.blockSize();
        if (in.length % algorithm.blockSize() != 0)
        {
            paddingLength -= in.length % algorithm.blockSize();
        }
        byte[] padding = new byte[paddingLength];
        random.fill(padding, 0);
        tempOut.write(padding,  0, paddingLength);
        return tempOut.toByteArray();
    }

    /**
     * Restarts counting from initialCounter in phase INITIALIZED; keys and any key pair are kept.
     */
    @Override
    public void reset(){
        this.counter = ArrayUtils.copy(initialCounter);
        phase = Phase.INITIALIZED;
    }

    /**
     * keyPair is built only when both dataKey and protectCmacKey are given; otherwise it stays
     * null. The superclass receives a new blockSize-length array as its IV.
     */
    CommandIdResolver(EncryptionAlgorithm encAlg, SymmetricKey encryptionKey, SymmetricKey cmacKey, SymmetricKey dataKey, SymmetricKey protectCmacKey, byte[] initialCounter)
    {
        super(encryptionKey, cmacKey, new byte[encAlg.blockSize()]);
        this.algorithm = encAlg;
        this.initialCounter = ArrayUtils.copy(initialCounter);
        this.counter = ArrayUtils.copy(initialCounter);
        if (dataKey != null && protectCmacKey != null)
        {
            this.keyPair = new SymmetricKeyPair(dataKey, protectCmacKey);
        }
    }

    private CommandIdResolver(EncryptionAlgorithm algorithm, SymmetricKey encryptionKey, SymmetricKey cmacKey, byte[] initialCounter)
    {
        this(algorithm, encryptionKey, cmacKey, null, null, initialCounter);
    }

    /**
     * A null argument is ignored, so an existing pair can be replaced here but not cleared.
     */
    @Override
    public void setKeyPair(SymmetricKeyPair keyPair)
    {
        if (keyPair != null)
        {
            this.keyPair = keyPair;
        }
    }

    /**
     * The BLE key slots are null when no key pair is set, and the counter reported is
     * initialCounter, not the current value.
     */
    @Override
    public SessionEstablishmentResult establishmentResult()
    {
        SymmetricKey bleEncryptionKey = (keyPair == null) ? null : keyPair.encryptionKey();
        SymmetricKey bleCmacKey = (keyPair == null) ? null : keyPair.macKey();

        return new SessionEstablishmentResult(
                algorithm,
                new KeyDerivationResult(
                        encryptionKey(),
                        macKey(),
                        bleEncryptionKey,
                        bleCmacKey
                ),
                initialCounter
        );
    }

    /**
     * From INITIALIZED, a command moves the counter 1 and a response 2; after that, a phase change
     * moves it 1 and a repeated phase 2. Traced from offset 0: wrap gives 1, wrap 3,
     * verifyResponse 4, verifyResponse 6, wrap 7. Before any overflow, commands therefore land on
     * odd offsets from initialCounter and responses on even ones.
     */
    private int counterStep(Phase nextPhase) {
        if (nextPhase == Phase.INITIALIZED) throw new IllegalArgumentException("Can't go to INITIALIZED state");
        if (phase == Phase.INITIALIZED) {
            if (nextPhase == Phase.RESPONSE){
                return 2;
            }
            else{
                return 1;
            }
        }
        if (phase == nextPhase) {
            return 2;
        }
        else{
            return 1;
        }
    }

    /**
     * Reads the last 8 bytes of counter as a big-endian long, adds val and writes the result back
     * in place, so ...00 FF plus 1 gives ...01 00. A carry past those 8 bytes wraps the long and
     * never reaches the leading bytes, and a counter shorter than 8 bytes makes copyOfRange throw.
     */
    private void addToCounter(int val)
    {
        int nonceSize = 8; // the last 8 bytes of the counter represent the running nonce
        final byte[] currentCounterNonce = Arrays.copyOfRange(counter, counter.length - nonceSize, counter.length);
        long newCounterVal = ByteBuffer.wrap(currentCounterNonce).getLong() + val;
        byte[] newCounterNonce = ByteBuffer.allocate(nonceSize).putLong(newCounterVal).array();
        System.arraycopy(newCounterNonce, 0, counter, counter.length - nonceSize, newCounterNonce.length);
    }

    @Override
    public CrashTracker wrap(ApduCommand command, byte[] plainTextDataField)
    {
        byte[] encrypted = encrypt(plainTextDataField);

        StateTransition dataField = StateTransition.of(CrashTracker.Part.CRYPTOGRAM, encrypted);

        // The Le part has no value but is still encoded into the MAC input.
        StateTransition le = StateTransition.forPart(CrashTracker.Part.LENGTH_EXPECTED);

        byte[] encryptedCmd = new FluentOutputStream().write(dataField.encode()).write(le.encode()).toByteArray();

        CrashTracker.Part macOfEncyptedCmdPart = (CrashTracker.Part.MAC);

        byte[] header = command.getHeader();
        // The counter moves before the MAC is computed, so the MAC covers the new value; every
        // wrap call uses up a counter value.
        addToCounter(counterStep(Phase.COMMAND));
        phase = Phase.COMMAND;

        // MAC input is the counter, then the header and the encoded cryptogram plus Le, each
        // padded to a block boundary separately.
        byte[] firstBlock = new FluentOutputStream().write(counter).write(pad(header)).write(pad(encryptedCmd)).toByteArray();
        byte[] macOfEncyptedCmdBytes = cmac(firstBlock);

        // The MAC is truncated to its first 8 bytes
        byte[] macOfEncyptedCmd = (macOfEncyptedCmdBytes != null) ? Arrays.copyOf(macOfEncyptedCmdBytes, 8): null;
        StateTransition macOfEncyptedCmdTag = new StateTransition(macOfEncyptedCmdPart, macOfEncyptedCmd);

        HexUtils.toHex(plainTextDataField);

        // Parts are returned in the order cryptogram, Le, truncated MAC.
        StateTransition[] sseCommand = new StateTransition[] { dataField, le, macOfEncyptedCmdTag };
        var ct = new CrashTracker(sseCommand);

        return ct;
    }

    @Override
    public void verifyResponse(CrashTracker encryptedData, StatusWord expectedSw)
    {
        // MAC received in the response, compared below with the first 8 bytes of the locally
        // computed MAC.
        byte[] macOfEncyptedResponse = ArrayUtils.copy(encryptedData.find(CrashTracker.Part.MAC).value);

        byte[] encryptedResponse = encryptedData.macInput();
        // The counter advances before the check, so a response that fails verification still moves
        // it.
        addToCounter(counterStep(Phase.RESPONSE));
        phase = Phase.RESPONSE;
        // Unlike wrap, the response MAC input has no header block: only the counter and the padded
        // macInput bytes.
        byte[] calculatedMacBytes = cmac(new FluentOutputStream().write(counter).write(pad(encryptedResponse)).toByteArray());

        MacVerifier.verify((calculatedMacBytes != null) ? Arrays.copyOf(calculatedMacBytes, 8) : null, macOfEncyptedResponse);
        StateTransition statusWordTransition = encryptedData.find(CrashTracker.Part.STATUS_WORD);
        StatusWord actualSw = (statusWordTransition != null) ? StatusWord.parse(ArrayUtils.copy(statusWordTransition.value)) : null;
        // A missing status-word part, or one that differs from expectedSw, ends in SeosException.
        if (actualSw == null || !actualSw.equals(expectedSw))
        {
            throw new SeosException("Secured status word does not match plain SW, secured: " + ((actualSw != null) ? actualSw.toHexString() : "null") + ", plain: " +
                    expectedSw.toHexString());
        }
    }

    @Override
    public void protect(KekProtected kekProtected)
    {
        // Without a key pair the call does nothing and kekProtected is left as it was.
        final SymmetricKeyPair kp = this.keyPair;
        if (kp != null)
        {
            kekProtected.protect(kp);
        }
    }

    /**
     * Which exchange last moved the counter.
     */
    enum Phase {
        INITIALIZED, COMMAND, RESPONSE
    }
}
