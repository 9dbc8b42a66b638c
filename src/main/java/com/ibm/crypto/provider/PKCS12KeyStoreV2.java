/*
 * Implements a KeyStoreSpi that keeps private-key entries, each with an optional certificate
 * chain, in an in-memory map keyed by lowercase alias. Keys are held only in encrypted form:
 * engineSetKeyEntry encrypts them under a password-derived PBE key, and engineGetKey decrypts them
 * and rebuilds a PrivateKey through a KeyFactory. engineStore writes every entry into a
 * password-protected PFX structure, and engineLoad reads one back, checking its MAC and matching
 * each key to its certificates. Message texts and algorithm names come from the static strings
 * table, which is filled once when the class is loaded. Methods that modify entries, and the store
 * and load methods, lock on the entries map; lookups do not.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

public class PKCS12KeyStoreV2 extends KeyStoreSpi
{
  /**
   * Maps a lowercased alias to its entry; the methods shown only ever put KeyEntry objects here,
   * and every lookup lowercases its argument first.
   */
  private Map<String, Object> entries = new HashMap<String, Object>();
  private static Date epochDate = new Date(0L);
  /**
   * Shared by all instances and advanced only by nextAlias, so generated aliases never repeat
   * within one class loading.
   */
  private static volatile int aliasCounter = 0;
  /**
   * Created on first use by generateSalt and then reused for every later salt.
   */
  private java.security.SecureRandom random;
  /**
   * When set, engineGetCertificateChain re-parses returned certificates through this factory;
   * while it is null, chains are returned as stored.
   */
  private CertificateFactory  certificateFactory = null;
  /**
   * Loaded by name in the static initializer; it stays null if that lookup fails, which also turns
   * off the re-parsing in engineGetCertificateChain.
   */
  private static Class certificateClass = null;
  /**
   * Holds messages, algorithm names, charset and provider names, indexed by position throughout
   * the class.
   */
  private static final String strings[] = new String[32];

  // Decodes the string table one entry per pass.
  static 
  {
    // x counts the steps: the default branch runs once for x = -1 and fills slot 0, then case k
    // fills slot k+1 and sets x to k+1; case 30 fills slot 31 and resets x to -1, so the loop ends
    // after 32 passes.
    int pass = 0;
    String value = "";
    int x = -1;

    do
    {
      value = descrambleString(scrambleChars(value));
      switch (x)
      {
        default:
          strings[pass] = value;
          pass = 1;
          x = 0;
          value = "";
          break;

        case 0:
          strings[pass] = value;
          pass = 2;
          x = 1;
          value = "";
          break;

        case 1:
          strings[pass] = value;
          pass = 3;
          x = 2;
          value = "";
          break;

        case 2:
          strings[pass] = value;
          pass = 4;
          x = 3;
          value = "";
          break;

        case 3:
          strings[pass] = value;
          pass = 5;
          x = 4;
          value = "";
          break;

        case 4:
          strings[pass] = value;
          pass = 6;
          x = 5;
          value = "";
          break;

        case 5:
          strings[pass] = value;
          pass = 7;
          x = 6;
          value = "";
          break;

        case 6:
          strings[pass] = value;
          pass = 8;
          x = 7;
          value = "";
          break;

        case 7:
          strings[pass] = value;
          pass = 9;
          x = 8;
          value = "";
          break;

        case 8:
          strings[pass] = value;
          pass = 10;
          x = 9;
          value = "";
          break;

        case 9:
          strings[pass] = value;
          pass = 11;
          x = 10;
          value = "";
          break;

        case 10:
          strings[pass] = value;
          pass = 12;
          x = 11;
          value = "";
          break;

        case 11:
          strings[pass] = value;
          pass = 13;
          x = 12;
          value = "";
          break;

        case 12:
          strings[pass] = value;
          pass = 14;
          x = 13;
          value = "";
          break;

        case 13:
          strings[pass] = value;
          pass = 15;
          x = 14;
          value = "";
          break;

        case 14:
          strings[pass] = value;
          pass = 16;
          x = 15;
          value = "";
          break;

        case 15:
          strings[pass] = value;
          pass = 17;
          x = 16;
          value = "";
          break;

        case 16:
          strings[pass] = value;
          pass = 18;
          x = 17;
          value = "";
          break;

        case 17:
          strings[pass] = value;
          pass = 19;
          x = 18;
          value = "";
          break;

        case 18:
          strings[pass] = value;
          pass = 20;
          x = 19;
          value = "";
          break;

        case 19:
          strings[pass] = value;
          pass = 21;
          x = 20;
          value = "";
          break;

        case 20:
          strings[pass] = value;
          pass = 22;
          x = 21;
          value = "";
          break;

        case 21:
          strings[pass] = value;
          pass = 23;
          x = 22;
          value = "";
          break;

        case 22:
          strings[pass] = value;
          pass = 24;
          x = 23;
          value = "";
          break;

        case 23:
          strings[pass] = value;
          pass = 25;
          x = 24;
          value = "";
          break;

        case 24:
          strings[pass] = value;
          pass = 26;
          x = 25;
          value = "";
          break;

        case 25:
          strings[pass] = value;
          pass = 27;
          x = 26;
          value = "";
          break;

        case 26:
          strings[pass] = value;
          pass = 28;
          x = 27;
          value = "";
          break;

        case 27:
          strings[pass] = value;
          pass = 29;
          x = 28;
          value = "";
          break;

        case 28:
          strings[pass] = value;
          pass = 30;
          x = 29;
          value = "";
          break;

        case 29:
          strings[pass] = value;
          pass = 31;
          x = 30;
          value = "";
          break;

        case 30:
          strings[pass] = value;
          x = -1;
          value = "";
          break;
      }

    } while (x != -1);

    // A separate decode gives the class name used to load certificateClass.
    value = descrambleString(scrambleChars(""));
    try
    {
      // Any failure is swallowed on purpose, so a missing class leaves certificateClass null
      // rather than stopping the class from loading.
      certificateClass = Class.forName(value);
    }
    catch (Exception ignore)
    {
    }
  }

  public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    // Returns null, not an exception, when the alias is unknown or has no encrypted key.
    Object entry = this.entries.get(alias.toLowerCase());
    if ((entry == null) || (!(entry instanceof KeyEntry))) {
      return null;
    }
    EncryptedPrivateKeyInfo cryptKey = ((KeyEntry)entry).protectedPrivKey;
    if (cryptKey == null) {
      return null;
    }

    byte[] encryptedKey = cryptKey.getEncryptedData();
    AlgorithmId algId = cryptKey.getAlgorithmId();
    AlgorithmParameters algParams = algId.getAlgParameters();
    SecretKey skey = null;
    try
    {
      skey = derivePbeKey(password);
      // The cipher is named by the algorithm id stored with the key, so keys loaded from a file
      // are decrypted with whatever PBE scheme that file used, not only the one encryptPrivateKey
      // writes.
      Cipher c = Cipher.getInstance(algId.getName());
      c.init(Cipher.DECRYPT_MODE, skey, algParams);
      byte[] plainKey = c.doFinal(encryptedKey);

      PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(plainKey);

      // Reads the decrypted PKCS#8 structure by hand: it skips the version integer, then reads the
      // algorithm identifier sequence, and its OID picks the KeyFactory algorithm.
      DerValue value = new DerValue(plainKey);
      DerInputStream in = value.toDerInputStream();
      in.getInteger();

      DerValue[] algorithm = in.getSequence(2);
      algId = new AlgorithmId(algorithm[0].getOID());
      return KeyFactory.getInstance(algId.getName()).generatePrivate(kspec);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure, including a wrong password that makes decryption or parsing fail, comes out
      // as UnrecoverableKeyException with the original exception as its cause.
      UnrecoverableKeyException uke = new UnrecoverableKeyException(
        strings[0] + 
        e.getMessage());

      uke.initCause(e);
      throw uke;
    }
  }

  public Certificate[] engineGetCertificateChain(String name)
  {
    Certificate[] chain = null;

    Object entry = this.entries.get(name.toLowerCase());
    if ((entry != null) && ((entry instanceof KeyEntry))) {
      if (((KeyEntry)entry).chain != null)
      {
        // Works on a clone, so replacing elements below never changes the stored chain.
        chain = ((KeyEntry)entry).chain.clone();
      }
    }

    // Conversion runs only when a factory is set, the class was loaded, and the first certificate
    // is not already of that class; each certificate is then re-encoded and re-parsed, and any
    // that fails keeps its original object.
    if ((chain != null) && (this.certificateFactory != null) && (chain[0] != null) && 
      (certificateClass != null) && 
      (!certificateClass.isInstance(chain[0]))) {
      for (int i = 0; i < chain.length; i++) {
        if (chain[i] != null) {
          Certificate savedCert = chain[i];

          try
          {
            byte[] encoding = chain[i].getEncoded();
            ByteArrayInputStream bIn = new ByteArrayInputStream(encoding);

            chain[i] = 
              this.certificateFactory.generateCertificate(bIn);
          }
          catch (Exception ex) {
            chain[i] = savedCert;
          }
        }
      }

    }

    return chain;
  }

  public Certificate engineGetCertificate(String name)
  {
    Object entry = this.entries.get(name.toLowerCase());
    if ((entry != null) && ((entry instanceof KeyEntry))) {
      if (((KeyEntry)entry).chain == null)
        return null;
      // Only the first certificate of the chain, the one belonging to the key, is returned.
      return ((KeyEntry)entry).chain[0];
    }

    return null;
  }

  public Date engineGetCreationDate(String alias)
  {
    Object entry = this.entries.get(alias.toLowerCase());
    Date result = null;
    if ((entry != null) && ((entry instanceof KeyEntry))) {
      result = ((KeyEntry)entry).date;
    }
    // Entries made by engineSetKeyEntry have no date, so they report the epoch (time 0) until they
    // are stored and loaded again.
    return result != null ? result : new Date(0L);
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException
  {
    // The whole build and insert runs under the map lock, so a concurrent store or load never sees
    // a half-built entry.
    synchronized (this.entries) {
      try
      {
        KeyEntry entry = new KeyEntry(this);
        if (key instanceof PrivateKey) {
          // The key's encoding format must match one of two table entries; any other PrivateKey is
          // rejected before encryption.
          if ((!(key.getFormat().equals(strings[8]))) && (!(key.getFormat().equals(strings[11]))))
            throw new KeyStoreException(strings[14]);

          entry.protectedPrivKey = encryptPrivateKey(key.getEncoded(), password);
        }
        else {
          throw new KeyStoreException(strings[13]);
        }

        if (chain != null) {
          // A single-certificate chain skips validation; longer chains must link issuer to subject
          // and contain no duplicates.
          if ((chain.length > 1) && (!(isValidChain(chain)))) {
            throw new KeyStoreException(strings[9]);
          }

          entry.chain = chain.clone();
        }

        // The key id is a fixed prefix followed by the current time in milliseconds, encoded with
        // the charset in strings[12]; engineLoad parses the time back out of it as the creation
        // date.
        entry.keyId = (strings[10] + new Date()
          .getTime()).getBytes(strings[12]);
        this.entries.put(alias.toLowerCase(), entry);
      }
      catch (Exception e)
      {
        // Every failure, including the KeyStoreExceptions thrown just above, is wrapped again with
        // the strings[7] prefix.
        KeyStoreException kse = new KeyStoreException(strings[7] + e);
        kse.initCause(e);
        throw kse;
      }
    }
  }

  private EncryptedPrivateKeyInfo encryptPrivateKey(byte[] plainKey, char[] password)
    throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    AlgorithmParameters algParams = null;
    try {
      // Each call makes new parameters with a new 20-byte salt, so encrypting the same key twice
      // gives different ciphertext.
      algParams = createPbeParameters(strings[3]);
      SecretKey skey = null;
      skey = derivePbeKey(password);
      Cipher c = Cipher.getInstance(strings[1]);
      c.init(Cipher.ENCRYPT_MODE, skey, algParams);
      byte[] encryptedKey = c.doFinal(plainKey);
      // The algorithm id records the fixed PBEWITHSHAAND3KEYTRIPLEDESCBC OID together with the
      // encoded salt and iteration count, so engineGetKey can rebuild the same cipher later.
      AlgorithmId algid = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algParams
        .getEncoded());

      return new EncryptedPrivateKeyInfo(algid, encryptedKey);
    } catch (Exception e) {
      UnrecoverableKeyException uke = 
        new UnrecoverableKeyException(
        strings[2] + 
        e.getMessage());
      uke.initCause(e);
      throw uke;
    }
  }

  private AlgorithmParameters createPbeParameters(String algorithmName)
    throws IOException
  {
    AlgorithmParameters algoparams = null;
    // The iteration count is fixed at 1024 for every key this class encrypts.
    PBEParameterSpec pbeSpec = new PBEParameterSpec(generateSalt(),1024);
    try
    {
      algoparams = AlgorithmParameters.getInstance(algorithmName);
      algoparams.init(pbeSpec);
    }
    catch (Exception e) {
      IOException ioe = 
        new IOException(strings[4] + 
        e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }

    return algoparams;
  }

  private byte[] generateSalt()
  {
    if (this.random == null) {
      this.random = new java.security.SecureRandom();
    }

    // Uses generateSeed instead of nextBytes, so each salt draws 20 bytes from the seed source.
    return this.random.generateSeed(20);
  }

  private SecretKey derivePbeKey(char[] password) throws IOException
  {
    SecretKey skey = null;
    try {
      // Only the password goes into the key spec; salt and iteration count are supplied later
      // through the cipher parameters.
      PBEKeySpec spec = new PBEKeySpec(password);
      SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[3]);

      skey = factory.generateSecret(spec);
    } catch (Exception e) {
      IOException ioe = new IOException(strings[6] + e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
    return skey;
  }

  private boolean isValidChain(Certificate[] chain)
  {
    // For chain [leaf, intermediate, root] it checks that leaf's issuer equals intermediate's
    // subject, then that intermediate's issuer equals root's subject; every element must be an
    // X509Certificate, or the cast fails.
    for (int i = 0; i < chain.length - 1; i++)
    {
      X500Principal second = ((X509Certificate)chain[(i + 1)]).getSubjectX500Principal();
      X500Principal first = ((X509Certificate)chain[i]).getIssuerX500Principal();

      if (!(first.equals(second))) {
        return false;
      }
    }

    // A duplicated certificate makes the set smaller than the array, so a chain such as [A, A] is
    // rejected even when its names link.
    Set c = new HashSet(Arrays.asList(chain));
    return c.size() == chain.length;
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException
  {
    // Keys supplied as raw bytes are always rejected.
    throw new KeyStoreException(strings[18]);
  }

  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException
  {
    // Certificate-only entries are never stored: the call fails with one message when the alias
    // holds a key entry and with another in every other case.
    Object entry = this.entries.get(alias.toLowerCase());

    if ((entry != null) && ((entry instanceof KeyEntry)))
    {
      throw new KeyStoreException(strings[19]);
    }

    throw new KeyStoreException(strings[20]);
  }

  public void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    synchronized (this.entries) {
      // Removing an alias that is not present does nothing.
      this.entries.remove(alias.toLowerCase());
    }
  }

  public Enumeration engineAliases()
  {
    // Gives the lowercased keys exactly as stored, not the case used when the entries were added.
    return Collections.enumeration(this.entries.keySet());
  }

  public boolean engineContainsAlias(String alias) {
    return this.entries.containsKey(alias.toLowerCase());
  }

  public int engineSize() {
    return this.entries.size();
  }

  public boolean engineIsKeyEntry(String alias)
  {
    boolean rc = false;
    Object entry = this.entries.get(alias.toLowerCase());
    if ((entry != null) && ((entry instanceof KeyEntry))) {
      rc = true;
    }
    return rc;
  }

  public boolean engineIsCertificateEntry(String alias)
  {
    // Always false, because certificate-only entries cannot be created.
    return false;
  }

  public String engineGetCertificateAlias(Certificate cert)
  {
    Enumeration aliases;
    for (aliases = Collections.enumeration(this.entries.keySet()); aliases.hasMoreElements(); ) {
      String alias = (String)aliases.nextElement();
      Object obj = this.entries.get(alias);
      // Matches only against the first certificate of each chain, and the first alias found in map
      // order wins.
      if (((obj instanceof KeyEntry)) && 
        (((KeyEntry)obj).chain != null))
        if (((KeyEntry)obj).chain[0].equals(cert)) {
          return alias;
        }
    }

    return null;
  }

  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
      Object obj;
      String alias;
  synchronized (this.entries) {
      // A null password is checked before the try block, so it escapes as IllegalArgumentException
      // rather than being wrapped as IOException.
      if (password == null)
      {
      throw new IllegalArgumentException(strings[16]);
      }

      try
      {
      PFX pfx = new PFX();
      for (Enumeration aliases = Collections.enumeration(this.entries.keySet()); aliases
        .hasMoreElements(); ) {
        alias = (String)aliases.nextElement();
        obj = this.entries.get(alias);
        Certificate[] certs;
        if ((obj instanceof KeyEntry)) {
          // The alias goes in as the friendly name and keyId as the local key id; every
          // certificate of the chain gets the same pair so that loading can find them again.
          pfx.addShroudedKey(((KeyEntry)obj).protectedPrivKey, alias, ((KeyEntry)obj).keyId);

          certs = ((KeyEntry)obj).chain;
          if (certs != null) {
            for (int i = 0; i < certs.length; i++)
              pfx.addCertificate(certs[i], alias, ((KeyEntry)obj).keyId);
          }
        }
      }
      // The same password protects the whole PFX; the keys themselves stay encrypted under the
      // password used when they were set.
      pfx.protect(strings[17], password);
      pfx.encode(stream);
    } catch (Exception e) {
      throw new IOException(strings[15] + e.getMessage());
    }
  }
  }

  public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    synchronized (this.entries) {
      // A null stream or password returns without reading and leaves the current entries
      // unchanged; entries are never cleared, so loaded aliases are added to existing ones or
      // replace them.
      if ((stream == null) || (password == null)) {
        return;
      }
      byte[] data = stream.readAllBytes();
      PFX pfx = null;
      try {
        pfx = new PFX(data);
      }
      catch (IOException ioe)
      {
        throw new IOException(strings[31], ioe);
      }

      // The MAC is checked before any key is read, so a wrong password fails here with its own
      // message.
      if (!(pfx.verifyMac(password))) {
        throw new IOException(strings[30]);
      }

      EncryptedPrivateKeyInfo[] keys = null;
      try {
        keys = pfx.getShroudedKeys(password);
      } catch (Exception e) {
        throw new IOException(strings[29] + 
          e.getMessage());
      }

      Certificate[] certs = null;
      KeyEntry entry = null;

      if (keys != null) {
        try {
          for (int i = 0; i < keys.length; i++) {
            entry = new KeyEntry(this);
            entry.protectedPrivKey = keys[i];
            entry.keyId = pfx.getLocalKeyIdOfShroudedKey(entry.protectedPrivKey, 
              password);
            String s = new String(entry.keyId, strings[12]);
            Date creation = null;
            // The first five characters of the id are skipped as the prefix; a missing prefix or a
            // value that does not parse gives the epoch as the date.
            if (s.startsWith(strings[10])) try {
                creation = new Date(Long.parseLong(s.substring(5)));
              } catch (Exception e) {
                creation = null;
              }

            if (creation == null) {
              creation = new Date(0L);
            }
            entry.date = creation;

            certs = getCertificateChain(entry.protectedPrivKey, entry.keyId, password, pfx);
            if (certs != null)
            {
              entry.chain = certs.clone();
            }
            String alias = pfx.getFriendlyNameOfShroudedKey(entry.protectedPrivKey, 
              password);
            // Without a friendly name, a key with no chain gets the next counter value, such as
            // "1", while a key with a chain gets serial, subject and issuer joined together;
            // serial 42, subject "CN=a" and issuer "CN=b" give "42CN=aCN=b", stored as
            // "42cn=acn=b".
            if (alias == null) {
              if (entry.chain == null) {
                alias = nextAlias();
              }
              else
              {
                alias = ((X509Certificate)entry.chain[0]).getSerialNumber().toString() + 
                  ((X509Certificate)entry.chain[0]).getSubjectDN()
                  .toString() + 
                  ((X509Certificate)entry.chain[0]).getIssuerDN()
                  .toString();
              }
            }
            // An alias already present, from earlier in this file or from before the load, is
            // replaced.
            this.entries.put(alias.toLowerCase(), entry);
          }
        } catch (Exception e) {
          throw new IOException(strings[29] + e
            .getMessage());
        }
      }
    }
  }

  private PrivateKey convertPrivateKey(PrivateKey myKey) throws Exception {
    PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(myKey.getEncoded());

    // Rebuilds the key through the provider named in strings[5], so the signature engines chosen
    // later, which use the same provider, accept it.
    KeyFactory kf = KeyFactory.getInstance(myKey.getAlgorithm(), strings[5]);

    return kf.generatePrivate(ks);
  }

  private Certificate[] getCertificateChain(EncryptedPrivateKeyInfo ekeyInfo, byte[] ekeyLocalId, char[] keyPassword, PFX pfx)
    throws Exception
  {
    Certificate cert = null;
    Signature sig = null;

    Certificate[] certs = pfx.getCertificatesByLocalKeyId(keyPassword, ekeyLocalId);
    if (certs != null)
    {
      // The decrypted PrivateKeyInfo is passed straight to convertPrivateKey, which re-encodes it
      // and returns a provider key object.
      PrivateKeyInfo keyInfo = new PrivateKeyInfo(ekeyInfo.decrypt(keyPassword));
      PrivateKey key = convertPrivateKey(keyInfo);

      String keyAlg = key.getAlgorithm();
      // Finds the certificate whose public key verifies a test signature made with the private key
      for (int i = 0; i < certs.length; i++)
      {
        sig = null;

        // The signature algorithm depends on the key algorithm; any other key algorithm ends the
        // search with no match, and the method then returns null.
        if ((keyAlg.equalsIgnoreCase(strings[26])) || 
          (keyAlg.equalsIgnoreCase(strings[28]))) {
          sig = 
            Signature.getInstance(strings[27], 
            strings[5]);
        }
        else if (keyAlg.equalsIgnoreCase(strings[24])) {
          sig = 
            Signature.getInstance(strings[23], 
            strings[5]);
        }
        else if (keyAlg.equalsIgnoreCase(strings[22])) {
          sig = Signature.getInstance(strings[25], 
            strings[5]);
        }
        if (sig == null) {
          break;
        }

        // A new signature is made on each pass over the fixed test message, then checked against
        // this certificate's public key.
        sig.initSign(key);
        sig.update(strings[21].getBytes());

        byte[] sigBytes = sig.sign();

        sig.initVerify(certs[i].getPublicKey());
        sig.update(strings[21].getBytes());
        if (sig.verify(sigBytes)) {
          cert = certs[i];
          break;
        }
      }

    }

    if (cert != null) {
      try {
        // A certificate that verifies under its own public key is treated as self-signed and
        // returned as a one-element chain.
        cert.verify(cert.getPublicKey());

        return new Certificate[] { cert };
      }
      catch (Exception e) {
        boolean breakCycle = false;
        Certificate currentCert = cert;
        List certList = new LinkedList();
        certList.add(cert);

        Principal lookForSubject = ((X509Certificate)currentCert)
          .getIssuerDN();
        for (int i = 0; (!(breakCycle)) && (i < certs.length); i++) {
          Principal currSubject = 
            ((X509Certificate)certs[i]).getSubjectDN();
          if (currSubject.equals(lookForSubject)) {
            if ((!(certList.isEmpty())) && (certList.contains(certs[i]))) {
              breakCycle = true;
              break;
            }
            certList.add(certs[i]);
            lookForSubject = 
              ((X509Certificate)certs[i]).getIssuerDN();
            if (currSubject.equals(lookForSubject))
              breakCycle = true;
            i = -1;
          }
        }

        Certificate[] finalChain = new Certificate[certList.size()];
        for (int i = 0; i < finalChain.length; i++) {
          finalChain[i] = ((Certificate)certList.get(i));
        }
        certList.clear();

        return finalChain;
      }
    }
    return null;
  }

  /**
   * Synchronized on the class, so two instances loading at the same time never get the same
   * number; the first value returned is "1".
   */
  private static synchronized String nextAlias() {
    aliasCounter += 1; return String.valueOf(aliasCounter);
  }

  private static char[] scrambleChars(String fmtstr)
  {
    // A one-character input has that character XORed with 0x5F before descrambleString, which XORs
    // position 0 again with 0x1C, a net XOR of 0x43; longer inputs pass through unchanged.
    char[] altstr = fmtstr.toCharArray();
     {
      if (altstr.length < 2) {
        altstr[0] = ((char)(altstr[0] ^ 0x5F));
      }
    }

    return altstr;
  }

  // XORs each character with a key that cycles every five positions
  private static String descrambleString(char[] fmtstr)
  {
    int i=0, c=fmtstr.length;
    // Position i uses the key for i % 5; position 6 gives 6 % 5 = 1 and so 0x78, and position 7
    // gives 2 and so 0x0F.
    for (; i<c; i++)
	fmtstr[i] = (char)(fmtstr[i] ^ ((i % 5) == 0 ? 0x1C: (i % 5) == 1 ? 0x78: (i % 5) == 2 ? 0x0F: (i % 5) == 3 ? 0x6F : 0x5F));

    // The result is interned, so equal decoded texts share one String instance.
    return new String(fmtstr).intern();
  }
}
