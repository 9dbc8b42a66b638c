/*
 * Implements a KeyStoreSpi that holds private-key and trusted-certificate entries in an in-memory
 * table keyed by alias, where every lookup goes through getEntry and falls back to a
 * case-insensitive match. Setters check the alias with checkAlias. When the alias already exists,
 * they also check entry type and certificate validity with validateKeyEntry before putting the new
 * entry, and loaded entries they overwrite or delete move to a second table so that engineStore
 * still writes them. engineStore and engineLoad both seed a digest with the password through
 * createIntegrityDigest, and the hash of the written entries follows them in the stream. The
 * setters, delete, store and load lock the entries table around their changes, and all messages
 * and names come from a string table built once at class load by toMaskedChars and unmask.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Entries live in two tables keyed by alias: entries holds the live ones, and replacedEntries
 * keeps old loaded entries so they survive into the next engineStore.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {
   /**
    * Written by engineStore as a serialized object ahead of the magic number.
    */
   private static final String keyStoreTag;
   /**
    * engineLoad compares the first int it reads to this value and throws IOException on any other
    * value, before the live table is touched.
    */
   private static final int FILE_MAGIC = -825308465;
   /**
    * engineStore always writes VERSION_1. On load, version 1 uses one certificate factory for
    * every certificate, while version 2 reads a type name before each certificate.
    */
   private static final int VERSION_1 = 1;
   private static final int VERSION_2 = 2;
   /**
    * Live alias-to-entry map whose values are PrivateKeyEntryRACF or TrustedCertEntryRACF; the
    * mutating methods lock on this table.
    */
   private Hashtable<String, Object> entries = new Hashtable<>();
   /**
    * Holds an old entry when it had a non-null certOwner and was overwritten or deleted; only
    * engineLoad gives entries a non-null certOwner, since entries created here set it to null.
    */
   private Hashtable<String, Object> replacedEntries = new Hashtable<>();
   /**
    * When null, every tracing call in this class is skipped; each call passes the same mask
    * 16384L.
    */
   private static Debug debug;
   private static String sourceClass;
   /**
    * Indexed by number throughout for messages, algorithm and provider names and trace labels;
    * filled in the static block.
    */
   private static final String[] strings;

   /**
    * Decrypts the stored EncryptedPrivateKeyInfo bytes with a KeyProtector built from the
    * password. A missing alias or a trusted-certificate entry gives null.
    */
   @Override
   public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      if (debug != null) {
         Object[] params = new Object[]{alias, password};
         debug.entry(16384L, sourceClass, strings[4], params);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[4], ex);
            debug.exit(16384L, sourceClass, strings[4]);
         }

         throw ex;
      } else {
         Key key = null;
         // A null password becomes the chars of strings[2], the same default engineSetKeyEntry and
         // engineStore use, so a key stored without a password reads back without one.
         if (password == null) {
            password = strings[2].toCharArray();
         }

         // getEntry may match case-insensitively, so "Key1" finds an entry stored as "key1" when
         // no exact key exists.
         Object entry = this.getEntry(alias);
         if (entry != null && !(entry instanceof TrustedCertEntryRACF)) {
            KeyProtector protector = new KeyProtector(password);
            if (entry instanceof PrivateKeyEntryRACF) {
               byte[] protectedKey = ((PrivateKeyEntryRACF)entry).protectedKey;

               EncryptedPrivateKeyInfo info;
               try {
                  // A stored blob that fails to parse is reported as UnrecoverableKeyException, so
                  // callers see the same exception type that a failed recovery would suggest.
                  info = new EncryptedPrivateKeyInfo(protectedKey);
               } catch (IOException ioe) {
                  throw new UnrecoverableKeyException(strings[3]);
               }

               key = protector.recover(info);
            }

            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[4], key);
            }

            return key;
         } else {
            return null;
         }
      }
   }

   /**
    * Returns a copy of the array so callers can't reorder or replace the stored chain, though the
    * certificates in it are the same objects; trusted-cert entries and missing aliases give null.
    */
   @Override
   public Certificate[] engineGetCertificateChain(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[22], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[22], ex);
            debug.exit(16384L, sourceClass, strings[22]);
         }

         throw ex;
      } else {
         Certificate[] chain = null;
         Object entry = this.getEntry(alias);
         if (entry != null && entry instanceof PrivateKeyEntryRACF && ((PrivateKeyEntryRACF)entry).chain != null) {
            chain = ((PrivateKeyEntryRACF)entry).chain.clone();
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[22], chain);
         }

         return chain;
      }
   }

   /**
    * For a key entry the result is the first element of the stored chain, and a trusted-cert entry
    * gives its one certificate; any other case gives null.
    */
   @Override
   public Certificate engineGetCertificate(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[56], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[56], ex);
            debug.exit(16384L, sourceClass, strings[56]);
         }

         throw ex;
      } else {
         Certificate cert = null;
         Object entry = this.getEntry(alias);
         if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
               cert = ((TrustedCertEntryRACF)entry).cert;
            } else if (entry instanceof PrivateKeyEntryRACF && ((PrivateKeyEntryRACF)entry).chain != null) {
               cert = ((PrivateKeyEntryRACF)entry).chain[0];
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[56], cert);
         }

         return cert;
      }
   }

   /**
    * A new Date is built from the stored time, so the caller can't change the entry's date through
    * the returned object.
    */
   @Override
   public Date engineGetCreationDate(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[14], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[14], ex);
            debug.exit(16384L, sourceClass, strings[14]);
         }

         throw ex;
      } else {
         Date date = null;
         Object entry = this.getEntry(alias);
         if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
               date = new Date(((TrustedCertEntryRACF)entry).date.getTime());
            } else if (entry instanceof PrivateKeyEntryRACF) {
               date = new Date(((PrivateKeyEntryRACF)entry).date.getTime());
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[14], date);
         }

         return date;
      }
   }

   /**
    * For an existing alias, validateKeyEntry runs first so a key entry isn't replaced by a
    * certificate or the reverse. SecretKeyEntry and other types pass key and cert as null, which
    * validateKeyEntry rejects for either existing entry type.
    */
   @Override
   public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, entry, protection};
         debug.entry(16384L, sourceClass, strings[68], params);
      }

      this.checkAlias(alias);
      if (this.engineContainsAlias(alias)) {
         PrivateKey key = null;
         Certificate cert = null;
         if (entry instanceof KeyStore.TrustedCertificateEntry) {
            cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
         } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
            cert = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
         }

         this.validateKeyEntry(alias, key, cert, strings[69]);
      }

      // The inherited KeyStoreSpi implementation routes the entry to engineSetKeyEntry or
      // engineSetCertificateEntry, which run their own checks again.
      super.engineSetEntry(alias, entry, protection);
      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[68]);
      }

   }

   /**
    * Checks run in this order: secret key, alias, null chain, empty chain, null key. So a null key
    * with a null chain reports the chain error, and only RSA, RSA CRT or EC private keys are
    * stored.
    */
   @Override
   public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, password, chain};
         debug.entry(16384L, sourceClass, strings[16], params);
      }

      if (key instanceof SecretKey) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[42]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[16], ex);
            debug.exit(16384L, sourceClass, strings[16]);
         }

         throw ex;
      } else {
         this.checkAlias(alias);
         if (chain == null) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[40]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[16], ex);
               debug.exit(16384L, sourceClass, strings[16]);
            }

            throw ex;
         } else if (chain.length == 0) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[44]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[16], ex);
               debug.exit(16384L, sourceClass, strings[16]);
            }

            throw ex;
         } else if (key == null) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[39]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[16], ex);
               debug.exit(16384L, sourceClass, strings[16]);
            }

            throw ex;
         } else {
            if (password == null) {
               password = strings[2].toCharArray();
            }

            // Replacing an existing alias requires chain[0] to be a currently valid X.509
            // certificate, and the certificate already stored there must be valid too.
            if (this.engineContainsAlias(alias)) {
               this.validateKeyEntry(alias, (PrivateKey)key, chain[0], strings[41]);
            }

            // Holding the lock keeps the read of the old entry and the put of the new one together
            // against concurrent setters, deletes, store and load.
            synchronized(this.entries) {
               PrivateKeyEntryRACF newEntry;
               KeyStoreException ex;
               // DSA keys get their own message (strings[38]) while every other unsupported type
               // gets strings[43]; both throw KeyStoreException and nothing is stored.
               if (!(key instanceof RSAPrivateKey) && !(key instanceof RSAPrivateCrtKey) && !(key instanceof ECPrivateKey)) {
                  if (!(key instanceof DSAPrivateKey)) {
                     ex = new KeyStoreException(strings[43]);
                     if (debug != null) {
                        debug.exception(16384L, sourceClass, strings[16], ex);
                        debug.exit(16384L, sourceClass, strings[16]);
                     }

                     throw ex;
                  }

                  ex = new KeyStoreException(strings[38]);
                  if (debug != null) {
                     debug.exception(16384L, sourceClass, strings[16], ex);
                     debug.exit(16384L, sourceClass, strings[16]);
                  }

                  throw ex;
               }

               newEntry = this.createPrivateKeyEntry(alias, key, password, chain);
               if (newEntry != null) {
                  // The old entry is kept in replacedEntries only when it has a certOwner, which
                  // only loaded entries have, so engineStore keeps writing it.
                  Object oldEntry = this.getEntry(alias);
                  if (oldEntry != null) {
                     String certOwner = null;
                     if (oldEntry instanceof TrustedCertEntryRACF) {
                        certOwner = ((TrustedCertEntryRACF)oldEntry).certOwner;
                     } else if (oldEntry instanceof PrivateKeyEntryRACF) {
                        certOwner = ((PrivateKeyEntryRACF)oldEntry).certOwner;
                     }

                     if (certOwner != null) {
                        this.replacedEntries.put(alias, oldEntry);
                     }
                  }

                  this.entries.put(alias, newEntry);
               }
            }

            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[16]);
            }

         }
      }
   }

   /**
    * Builds a fresh entry stamped with the current time and no certOwner, encrypting the key with
    * KeyProtector.protect. Any failure there is wrapped in a KeyStoreException that keeps the
    * cause.
    */
   private PrivateKeyEntryRACF createPrivateKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, password, chain};
         debug.entry(16384L, sourceClass, strings[67], params);
      }

      KeyProtector protector = new KeyProtector(password);
      PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
      entry.alias = new String(alias);
      entry.certOwner = null;
      entry.date = new Date();

      try {
         entry.protectedKey = protector.protect((PrivateKey)key);
      } catch (Exception cause) {
         KeyStoreException ex = new KeyStoreException(strings[66], cause);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[67], cause);
            debug.exception(16384L, sourceClass, strings[67], ex);
            debug.exit(16384L, sourceClass, strings[67]);
         }

         throw ex;
      }

      // Cloning the array means later changes to the caller's array don't alter the stored chain.
      entry.chain = chain.clone();
      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[67], entry);
      }

      return entry;
   }

   /**
    * Aliases must be 1 to 32 chars long: "" fails the first length test and a 33-char alias fails
    * the second, each with its own message.
    */
   private void checkAlias(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[19], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[19], ex);
            debug.exit(16384L, sourceClass, strings[19]);
         }

         throw ex;
      } else if (alias.length() < 1) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[17]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[19], ex);
            debug.exit(16384L, sourceClass, strings[19]);
         }

         throw ex;
      } else if (alias.length() > 32) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[18]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[19], ex);
            debug.exit(16384L, sourceClass, strings[19]);
         }

         throw ex;
      } else {
         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[19]);
         }

      }
   }

   /**
    * Pre-encoded key bytes are not accepted; this always throws KeyStoreException.
    */
   @Override
   public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, chain};
         debug.entry(16384L, sourceClass, strings[16], params);
      }

      KeyStoreException ex = new KeyStoreException(strings[15]);
      if (debug != null) {
         debug.exception(16384L, sourceClass, strings[16], ex);
         debug.exit(16384L, sourceClass, strings[16]);
      }

      throw ex;
   }

   /**
    * Stores cert as a trusted-certificate entry. An existing alias must pass validateKeyEntry, and
    * an existing key entry is never turned into a certificate entry.
    */
   @Override
   public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[46], alias, cert);
      }

      synchronized(this.entries) {
         this.checkAlias(alias);
         if (this.engineContainsAlias(alias)) {
            // When the alias exists, validateKeyEntry already rejects a null cert, so the null
            // check below fires only for new aliases.
            this.validateKeyEntry(alias, null, cert, strings[47]);
         }

         if (cert == null) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[50]);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[48], ex);
               debug.exit(16384L, sourceClass, strings[48]);
            }

            throw ex;
         } else {
            Object oldEntry = this.getEntry(alias);
            if (oldEntry != null && !(oldEntry instanceof TrustedCertEntryRACF)) {
               KeyStoreException ex = new KeyStoreException(strings[49]);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[48], ex);
                  debug.exit(16384L, sourceClass, strings[48]);
               }

               throw ex;
            } else {
               TrustedCertEntryRACF newEntry = new TrustedCertEntryRACF();
               newEntry.alias = new String(alias);
               newEntry.certOwner = null;
               newEntry.date = new Date();
               newEntry.cert = cert;
               // The cast cannot fail here, since the check above lets through only null or a
               // TrustedCertEntryRACF.
               if (oldEntry != null && ((TrustedCertEntryRACF)oldEntry).certOwner != null) {
                  this.replacedEntries.put(alias, oldEntry);
               }

               this.entries.put(alias, newEntry);
            }
         }
      }

      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[48]);
      }

   }

   /**
    * Rules for replacing an existing alias: a key entry needs a key, a certificate entry must not
    * get one, and the new certificate must be a non-null X509Certificate within its validity
    * period. The certificate already stored under alias must also be valid. Messages are built as
    * strings[28] or strings[29] + operation + strings[26] + a reason entry.
    */
   private void validateKeyEntry(String alias, PrivateKey key, Certificate cert, String operation) throws KeyStoreException {
      HexDumpEncoder encoder = null;
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[30], operation);
         encoder = new HexDumpEncoder();
      }

      KeyStoreException ex;
      if (true == this.engineIsKeyEntry(alias) && null == key) {
         ex = new KeyStoreException(strings[28] + operation + strings[26] + strings[36]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[30], ex);
            debug.exit(16384L, sourceClass, strings[30], strings[27]);
         }

         throw ex;
      } else if (true == this.engineIsCertificateEntry(alias) && null != key) {
         ex = new KeyStoreException(strings[28] + operation + strings[26] + strings[32]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[30], ex);
            debug.exit(16384L, sourceClass, strings[30], strings[27]);
         }

         throw ex;
      } else if (null == cert) {
         ex = new KeyStoreException(strings[28] + operation + strings[26] + strings[33]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[30], ex);
            debug.exit(16384L, sourceClass, strings[30], strings[27]);
         }

         throw ex;
      } else if (!(cert instanceof X509Certificate)) {
         ex = new KeyStoreException(strings[29] + operation + strings[26] + strings[31]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[30], ex);
            debug.exit(16384L, sourceClass, strings[30], strings[27]);
         }

         throw ex;
      } else {
         X509Certificate x509;
         try {
            x509 = (X509Certificate)cert;
            // checkValidity tests against the current time. CertificateExpiredException becomes
            // KeyStoreException, while a not-yet-valid certificate or any other error is wrapped
            // in RuntimeException.
            x509.checkValidity();
         } catch (Exception cause) {
            if (cause instanceof CertificateExpiredException) {
               ex = new KeyStoreException(strings[28] + operation + strings[26] + strings[34]);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[30], ex);
                  debug.exit(16384L, sourceClass, strings[30], strings[27]);
               }

               throw ex;
            }

            RuntimeException rex = new RuntimeException(strings[25] + operation + "", cause);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[30], rex);
               debug.exit(16384L, sourceClass, strings[30], strings[37]);
            }

            throw rex;
         }

         try {
            // engineGetCertificate resolves alias through the same case-insensitive lookup, so the
            // certificate checked is the one that would be replaced.
            Certificate existing = this.engineGetCertificate(alias);
            x509 = (X509Certificate)existing;
            x509.checkValidity();
         } catch (Exception cause) {
            if (cause instanceof CertificateExpiredException) {
               ex = new KeyStoreException(strings[28] + operation + strings[26] + strings[24]);
               if (debug != null) {
                  debug.exception(16384L, sourceClass, strings[30], ex);
                  debug.exit(16384L, sourceClass, strings[30], strings[27]);
               }

               throw ex;
            }

            RuntimeException rex = new RuntimeException(strings[35] + operation + "", cause);
            if (debug != null) {
               debug.exception(16384L, sourceClass, strings[30], rex);
               debug.exit(16384L, sourceClass, strings[30], strings[27]);
            }

            throw rex;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[30], strings[23]);
         }

      }
   }

   /**
    * Deleting a missing alias does nothing. Otherwise the entry is removed and, if it has a
    * certOwner, kept in replacedEntries so engineStore still writes it.
    */
   @Override
   public void engineDeleteEntry(String alias) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[65], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[65], ex);
            debug.exit(16384L, sourceClass, strings[65]);
         }

         throw ex;
      } else {
         synchronized(this.entries) {
            Object entry = this.getEntry(alias);
            if (entry == null) {
               if (debug != null) {
                  debug.exit(16384L, sourceClass, strings[65]);
               }

            } else {
               String certOwner = null;
               if (entry instanceof TrustedCertEntryRACF) {
                  certOwner = ((TrustedCertEntryRACF)entry).certOwner;
               } else if (entry instanceof PrivateKeyEntryRACF) {
                  certOwner = ((PrivateKeyEntryRACF)entry).certOwner;
               }

               if (certOwner != null) {
                  this.replacedEntries.put(alias, entry);
               }

               // Removing by value rather than by key also works when getEntry matched a stored
               // key that differs from alias in case.
               this.entries.values().remove(entry);
               if (debug != null) {
                  debug.exit(16384L, sourceClass, strings[65]);
               }

            }
         }
      }
   }

   /**
    * Only live aliases are enumerated; replaced entries are not listed.
    */
   @Override
   public Enumeration engineAliases() {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[13]);
         debug.exit(16384L, sourceClass, strings[13], this.entries.keys());
      }

      return this.entries.keys();
   }

   /**
    * A match from getEntry's case-insensitive scan counts, so "ABC" is reported present when only
    * "abc" is stored.
    */
   @Override
   public boolean engineContainsAlias(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[1], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[1], ex);
            debug.exit(16384L, sourceClass, strings[1]);
         }

         throw ex;
      } else {
         boolean found = false;
         if (this.getEntry(alias) != null) {
            found = true;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[1], new Boolean(found));
         }

         return found;
      }
   }

   /**
    * Counts live entries only; replacedEntries is not included.
    */
   @Override
   public int engineSize() {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[21]);
         debug.exit(16384L, sourceClass, strings[21], this.entries.size());
      }

      return this.entries.size();
   }

   /**
    * Returns true only for a PrivateKeyEntryRACF found through getEntry.
    */
   @Override
   public boolean engineIsKeyEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[20], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[20], ex);
            debug.exit(16384L, sourceClass, strings[20]);
         }

         throw ex;
      } else {
         boolean isKey = false;
         Object entry = this.getEntry(alias);
         if (entry != null && entry instanceof PrivateKeyEntryRACF) {
            isKey = true;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[20], isKey);
         }

         return isKey;
      }
   }

   /**
    * Returns true only for a TrustedCertEntryRACF found through getEntry.
    */
   @Override
   public boolean engineIsCertificateEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[45], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[0]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[45], ex);
            debug.exit(16384L, sourceClass, strings[45]);
         }

         throw ex;
      } else {
         boolean isCert = false;
         Object entry = this.getEntry(alias);
         if (entry != null && entry instanceof TrustedCertEntryRACF) {
            isCert = true;
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[45], isCert);
         }

         return isCert;
      }
   }

   /**
    * Scans the live table with equals and returns the first matching alias in the table's
    * enumeration order. Key entries are compared by their first chain element and skipped when
    * they have no chain.
    */
   @Override
   public String engineGetCertificateAlias(Certificate cert) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[5], cert);
      }

      Enumeration aliases = this.entries.keys();

      while(aliases.hasMoreElements()) {
         String alias = (String)aliases.nextElement();
         Certificate candidate = null;
         Object entry = this.entries.get(alias);
         if (entry instanceof TrustedCertEntryRACF) {
            candidate = ((TrustedCertEntryRACF)entry).cert;
         } else {
            if (!(entry instanceof PrivateKeyEntryRACF)) {
               continue;
            }

            if (((PrivateKeyEntryRACF)entry).chain == null) {
               continue;
            }

            candidate = ((PrivateKeyEntryRACF)entry).chain[0];
         }

         if (candidate.equals(cert)) {
            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[5], alias);
            }

            return alias;
         }
      }

      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[5], null);
      }

      return null;
   }

   /**
    * Under the entries lock, writes keyStoreTag, magic, version, the replaced count and the live
    * count, then every replaced entry, then every live entry, and finally the digest. The stream
    * is flushed but not closed.
    */
   @Override
   public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[7], stream, password);
      }

      if (stream == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[6]);
         if (debug != null) {
            debug.exception(16384L, sourceClass, strings[7], ex);
            debug.exit(16384L, sourceClass, strings[7]);
         }

         throw ex;
      } else {
         synchronized(this.entries) {
            MessageDigest digest = null;
            ObjectOutputStream out = null;
            // The password is cloned so changes by the caller during the write can't alter the
            // digest seed; null falls back to the default chars in strings[2].
            password = password == null ? strings[2].toCharArray() : password.clone();
            digest = this.createIntegrityDigest(password);
            out = new ObjectOutputStream(new DigestOutputStream(stream, digest));
            out.writeObject(keyStoreTag);
            out.writeInt(FILE_MAGIC);
            out.writeInt(VERSION_1);
            out.writeInt(this.replacedEntries.size());
            out.writeInt(this.entries.size());
            Enumeration keys = this.replacedEntries.keys();

            Object key;
            while(keys.hasMoreElements()) {
               key = keys.nextElement();
               Object entry = this.replacedEntries.get(key);
               out.writeObject(entry);
            }

            keys = this.entries.keys();

            while(keys.hasMoreElements()) {
               key = keys.nextElement();
               out.writeObject(this.entries.get(key));
            }

            // digest() returns the running hash and resets it, so it must come after every entry
            // has been written for the hash to cover them.
            out.write(digest.digest());
            out.flush();
            if (debug != null) {
               debug.exit(16384L, sourceClass, strings[7]);
            }

         }
      }
   }

   /**
    * Reads magic and version, then an entry count and tagged entries that replace the live table,
    * then with a non-null password checks the trailing digest. A null stream leaves the keystore
    * as it is.
    */
   @Override
   public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[60], stream, password);
      }

      synchronized(this.entries) {
         MessageDigest digest = null;
         CertificateFactory factory = null;
         Hashtable factories = null;
         PrivateKeyEntryRACF keyEntry = null;
         TrustedCertEntryRACF certEntry = null;
         if (stream == null) {
            return;
         } else {
            DataInputStream in;
            // Without a password no digest is computed and the trailing bytes are never read, so
            // the contents go unchecked.
            if (password != null) {
               digest = this.createIntegrityDigest(password);
               in = new DataInputStream(new DigestInputStream(stream, digest));
            } else {
               in = new DataInputStream(stream);
            }

            int magic = in.readInt();
            int version = in.readInt();
            // The live table is cleared only after the header passes, so a wrong magic or version
            // keeps the current entries.
            if (magic == FILE_MAGIC && (version == VERSION_1 || version == VERSION_2)) {
               // Version 1 streams carry no per-certificate type names, so one factory of type
               // strings[64] is made up front, preferring provider strings[55] and falling back to
               // any provider.
               if (version == VERSION_1) {
                  try {
                     factory = CertificateFactory.getInstance(strings[64], strings[55]);
                  } catch (NoSuchProviderException nspe) {
                     factory = CertificateFactory.getInstance(strings[64]);
                  }
               } else {
                  // Version 2 names each certificate's type, and this map caches one
                  // CertificateFactory per type name so that repeated types reuse it.
                  factories = new Hashtable(3);
               }

               this.entries.clear();
               int count = in.readInt();

               for(int i = 0; i < count; ++i) {
                  int tag = in.readInt();
                  String alias;
                  String certType;
                  // Tag 1 is a private key entry laid out as alias, certOwner, time in
                  // milliseconds, key length and bytes, chain length, then each certificate as
                  // length and bytes.
                  if (tag == 1) {
                     keyEntry = new PrivateKeyEntryRACF();
                     alias = in.readUTF();
                     keyEntry.alias = new String(alias);
                     keyEntry.certOwner = new String(in.readUTF());
                     keyEntry.date = new Date(in.readLong());

                     // Lengths come from the stream, so a value too large to allocate surfaces as
                     // IOException rather than OutOfMemoryError.
                     try {
                        keyEntry.protectedKey = new byte[in.readInt()];
                     } catch (OutOfMemoryError oom) {
                        throw new IOException(strings[61], oom);
                     }

                     in.readFully(keyEntry.protectedKey);

                     try {
                        keyEntry.chain = new Certificate[in.readInt()];
                     } catch (OutOfMemoryError oom) {
                        throw new IOException(strings[58], oom);
                     }

                     for(int j = 0; j < keyEntry.chain.length; ++j) {
                        if (version == VERSION_2) {
                           certType = in.readUTF();
                           if (!factories.containsKey(certType)) {
                              try {
                                 factory = CertificateFactory.getInstance(certType, strings[55]);
                              } catch (NoSuchProviderException nspe) {
                                 factory = CertificateFactory.getInstance(certType);
                              }

                              factories.put(certType, factory);
                           } else {
                              factory = (CertificateFactory)factories.get(certType);
                           }
                        }

                        byte[] encoded;
                        try {
                           encoded = new byte[in.readInt()];
                        } catch (OutOfMemoryError oom) {
                           throw new IOException(strings[57], oom);
                        }

                        in.readFully(encoded);
                        ByteArrayInputStream certStream = new ByteArrayInputStream(encoded);
                        keyEntry.chain[j] = factory.generateCertificate(certStream);
                        certStream.close();
                     }

                     // A repeated alias in the stream overwrites the earlier entry with that
                     // alias.
                     this.entries.put(alias, keyEntry);
                  } else {
                     // Tag 2 is a trusted-certificate entry holding one certificate; any other tag
                     // aborts the load with IOException after part of the table may already be
                     // filled.
                     if (tag != 2) {
                        throw new IOException(strings[63]);
                     }

                     certEntry = new TrustedCertEntryRACF();
                     alias = in.readUTF();
                     certEntry.alias = new String(alias);
                     certEntry.certOwner = new String(in.readUTF());
                     certEntry.date = new Date(in.readLong());
                     if (version == VERSION_2) {
                        certType = in.readUTF();
                        if (!factories.containsKey(certType)) {
                           try {
                              factory = CertificateFactory.getInstance(certType, strings[55]);
                           } catch (NoSuchProviderException nspe) {
                              factory = CertificateFactory.getInstance(certType);
                           }

                           factories.put(certType, factory);
                        } else {
                           factory = (CertificateFactory)factories.get(certType);
                        }
                     }

                     byte[] encoded;
                     try {
                        encoded = new byte[in.readInt()];
                     } catch (OutOfMemoryError oom) {
                        throw new IOException(strings[57], oom);
                     }

                     in.readFully(encoded);
                     ByteArrayInputStream certStream = new ByteArrayInputStream(encoded);
                     certEntry.cert = factory.generateCertificate(certStream);
                     certStream.close();
                     this.entries.put(alias, certEntry);
                  }
               }

               // The hash is taken before the stored bytes are read, so it covers only the header
               // and entries; the stored value is read with the same length as the computed one.
               if (password != null) {
                  byte[] computed = digest.digest();
                  byte[] stored = new byte[computed.length];
                  in.readFully(stored);
                  boolean matches = true;

                  // Compares byte by byte and stops at the first difference. Since the hash is
                  // seeded with the password, a wrong password or changed data both end in
                  // IOException.
                  for(int k = 0; k < computed.length; ++k) {
                     if (computed[k] != stored[k]) {
                        matches = false;
                        break;
                     }
                  }

                  if (!matches) {
                     throw new IOException(strings[59]);
                  }
               }
            } else {
               throw new IOException(strings[62]);
            }
         }
      }

      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[60]);
      }
   }

   /**
    * Returns a digest already fed with the password and a fixed tail, ready for the stream bytes.
    * engineLoad and engineStore both use it, so the same password yields the same seed.
    */
   private MessageDigest createIntegrityDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[54], password);
      }

      MessageDigest digest = null;

      try {
         // Provider strings[55] is tried first; if it is absent, any provider of algorithm
         // strings[52] is used.
         digest = MessageDigest.getInstance(strings[52], strings[55]);
      } catch (NoSuchProviderException nspe) {
         digest = MessageDigest.getInstance(strings[52]);
      }

      // password chars as big-endian byte pairs
      byte[] passwordBytes = new byte[password.length * 2];

      int i;
      int pos;
      for(i = 0; i < password.length; ++i) {
         pos = i * 2;
         // For example, 'A' (0x0041) gives bytes 0x00 and 0x41, and a char above 0xFF keeps its
         // high byte in the first slot.
         passwordBytes[pos++] = (byte)(password[i] >> 8);
         passwordBytes[pos] = (byte)password[i];
      }

      digest.update(passwordBytes);

      // The temporary byte copy is zeroed after hashing so the password bytes don't stay in this
      // array.
      for(i = 0; i < passwordBytes.length; ++i) {
         passwordBytes[i] = 0;
      }

      // strings[51] is hashed after the password, encoded in the charset named by strings[53].
      // Swapping these two updates would change every digest and break reading existing streams.
      digest.update(strings[51].getBytes(strings[53]));
      if (debug != null) {
         debug.exit(16384L, sourceClass, strings[54], digest);
      }

      return digest;
   }

   // exact lookup first, then a case-insensitive match on the alias
   private Object getEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, sourceClass, strings[10], alias);
      }

      Object entry = this.entries.get(alias);
      if (entry == null) {
         // If several keys differ from alias only in case, the one returned is whichever the
         // Hashtable enumerates first.
         Enumeration keys = this.entries.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (debug != null) {
               debug.text(16384L, sourceClass, strings[9], key);
            }

            // Matching is char by char after case folding, so "KEY" matches a stored "key".
            if (alias.compareToIgnoreCase(key) == 0) {
               entry = this.entries.get(key);
               if (debug != null) {
                  debug.exit(16384L, sourceClass, strings[11], entry);
               }

               return entry;
            }
         }

         if (debug != null) {
            debug.exit(16384L, sourceClass, strings[12], null);
         }

         entry = null;
      } else if (debug != null) {
         debug.exit(16384L, sourceClass, strings[8], entry);
      }

      return entry;
   }

   static {
      // Runs once at class load; every constant string, including the tracer name and sourceClass,
      // passes through toMaskedChars and then unmask.
      keyStoreTag = unmask(toMaskedChars(""));
      strings = new String[]{
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
         unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars(""))
      };
      // The tracer obtained here is what each method's debug null check tests.
      debug = Debug.getInstance(unmask(toMaskedChars("")));
      sourceClass = unmask(toMaskedChars(""));
   }

   // single-character strings get an extra mask on their only char
   private static char[] toMaskedChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // Applied before unmask, so the char of a one-char string is XORed twice at position 0,
         // first with 0x5b and then with 38.
         chars[0] ^= 0x5b;
      }
      return chars;
   }

   // XOR with a repeating five-value key, then intern
   private static String unmask(char[] chars) {
      // Position i picks its key by i mod 5; for example index 7 gives 7 mod 5 = 2 and key 126.
      // XORing twice with the same key restores a char, and intern makes equal results share one
      // String.
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 38;
               break;
            case 1:
               key = 24;
               break;
            case 2:
               key = 126;
               break;
            case 3:
               key = 113;
               break;
            default:
               key = 91;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
}
