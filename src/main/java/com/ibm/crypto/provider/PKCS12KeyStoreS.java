package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi {

    private Hashtable entries = new Hashtable();
    private static final byte[] challengeData;
    private CertificateFactory certificateFactory = null;
    private static Class certificateClass;
    private static final String[] strings;
    private static Date creationDate;

    public PKCS12KeyStoreS() {
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = null;
        String lowerCase = alias.toLowerCase();
        Object entry = this.entries.get(lowerCase);
        if (entry == null) {
            return null;
        }
        if (entry instanceof TrustedCertificateEntry) {
            return null;
        }
        if (entry instanceof CertificateOnlyEntry) {
            return null;
        }
        KeyProtector keyProtector = new KeyProtector(password);
        if (entry instanceof PrivateKeyEntry) {
            byte[] encryptedKey = ((PrivateKeyEntry)entry).encryptedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo;
            try {
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(encryptedKey);
            } catch (IOException ex) {
                throw new UnrecoverableKeyException(PKCS12KeyStoreS.strings[4]);
            }
            key = keyProtector.recover(encryptedPrivateKeyInfo);
        } else if (entry instanceof ShroudedKeyEntry) {
            byte[] encryptedKey = ((ShroudedKeyEntry)entry).encryptedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo;
            try {
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(encryptedKey);
            } catch (IOException ex) {
                throw new UnrecoverableKeyException(PKCS12KeyStoreS.strings[4]);
            }
            key = keyProtector.recover(encryptedPrivateKeyInfo);
        }
        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        String lowerCase = alias.toLowerCase();
        Object entry = this.entries.get(lowerCase);
        if (entry == null) {
            return null;
        }
        Certificate[] chain = null;
        if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry)entry).certificateChain != null) {
            chain = ((PrivateKeyEntry)entry).certificateChain.clone();
        } else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry)entry).certificateChain != null) {
            chain = ((ShroudedKeyEntry)entry).certificateChain.clone();
        }
        if (chain != null && this.certificateFactory != null && chain[0] != null && PKCS12KeyStoreS.certificateClass != null && !PKCS12KeyStoreS.certificateClass.isInstance(chain[0])) {
            for (int i = 0; i < chain.length; ++i) {
                if (chain[i] != null) {
                    Certificate certificate = chain[i];
                    try {
                        byte[] encoded = chain[i].getEncoded();
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encoded);
                        chain[i] = this.certificateFactory.generateCertificate(byteArrayInputStream);
                    } catch (Exception ex) {
                        chain[i] = certificate;
                    }
                }
            }
        }
        return chain;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        String lowerCase = alias.toLowerCase();
        Object entry = this.entries.get(lowerCase);
        if (entry == null) {
            return null;
        }
        Certificate certificate = null;
        if (entry instanceof TrustedCertificateEntry) {
            certificate = ((TrustedCertificateEntry)entry).certificate;
        } else if (entry instanceof CertificateOnlyEntry) {
            certificate = ((CertificateOnlyEntry)entry).certificate;
        } else if (entry instanceof PrivateKeyEntry && ((PrivateKeyEntry)entry).certificateChain != null) {
            certificate = ((PrivateKeyEntry)entry).certificateChain[0];
        } else if (entry instanceof ShroudedKeyEntry && ((ShroudedKeyEntry)entry).certificateChain != null) {
            certificate = ((ShroudedKeyEntry)entry).certificateChain[0];
        }
        if (certificate != null && this.certificateFactory != null && PKCS12KeyStoreS.certificateClass != null && PKCS12KeyStoreS.certificateClass.isInstance(certificate)) {
            Certificate original = certificate;
            try {
                byte[] encoded = certificate.getEncoded();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encoded);
                certificate = this.certificateFactory.generateCertificate(byteArrayInputStream);
            } catch (Exception ex) {
                certificate = original;
            }
        }
        return certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return PKCS12KeyStoreS.creationDate;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        synchronized (this.entries) {
            try {
                KeyProtector keyProtector = new KeyProtector(password);
                if (key instanceof PrivateKey) {
                    PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
                    privateKeyEntry.encryptedKey = keyProtector.protect((PrivateKey)key);
                    if (chain != null) {
                        if (chain.length > 1 && !this.isChainValid(chain)) {
                            throw new KeyStoreException(PKCS12KeyStoreS.strings[2]);
                        }
                        privateKeyEntry.certificateChain = chain.clone();
                    }
                    this.entries.put(alias.toLowerCase(), privateKeyEntry);
                } else {
                    throw new KeyStoreException(PKCS12KeyStoreS.strings[1]);
                }
            } catch (Exception ex) {
                throw new KeyStoreException(ex.getMessage());
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException(PKCS12KeyStoreS.strings[1]);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        synchronized (this.entries) {
            String lowerCase = alias.toLowerCase();
            Object entry = this.entries.get(lowerCase);
            if (entry != null && (entry instanceof PrivateKeyEntry || entry instanceof ShroudedKeyEntry)) {
                throw new KeyStoreException(PKCS12KeyStoreS.strings[0]);
            }
            TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
            trustedCertificateEntry.certificate = certificate;
            this.entries.put(lowerCase, trustedCertificateEntry);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (this.entries) {
            this.entries.remove(alias.toLowerCase());
        }
    }

    @Override
    public Enumeration engineAliases() {
        return this.entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return this.entries.containsKey(alias.toLowerCase());
    }

    @Override
    public int engineSize() {
        return this.entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        String lowerCase = alias.toLowerCase();
        Object entry = this.entries.get(lowerCase);
        return entry != null && (entry instanceof PrivateKeyEntry || entry instanceof ShroudedKeyEntry);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        String lowerCase = alias.toLowerCase();
        Object entry = this.entries.get(lowerCase);
        return entry != null && (entry instanceof TrustedCertificateEntry || entry instanceof CertificateOnlyEntry);
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            String alias = (String)keys.nextElement();
            Object value = this.entries.get(alias);
            Certificate candidate;
            if (value instanceof TrustedCertificateEntry) {
                candidate = ((TrustedCertificateEntry)value).certificate;
            } else if (value instanceof CertificateOnlyEntry) {
                candidate = ((CertificateOnlyEntry)value).certificate;
            } else if (value instanceof PrivateKeyEntry && ((PrivateKeyEntry)value).certificateChain != null) {
                candidate = ((PrivateKeyEntry)value).certificateChain[0];
            } else {
                if (!(value instanceof ShroudedKeyEntry) || ((ShroudedKeyEntry)value).certificateChain == null) {
                    continue;
                }
                candidate = ((ShroudedKeyEntry)value).certificateChain[0];
            }
            if (candidate.equals(certificate)) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            if (password == null) {
                throw new IllegalArgumentException(PKCS12KeyStoreS.strings[5]);
            }
            // local key ids are derived from the current time, one per bag
            long nextKeyId = new Date().getTime();
            try {
                PFX pfx = new PFX();
                Enumeration keys = this.entries.keys();
                while (keys.hasMoreElements()) {
                    String alias = (String)keys.nextElement();
                    Object value = this.entries.get(alias);
                    if (value instanceof PrivateKeyEntry) {
                        byte[] localKeyId = String.valueOf(nextKeyId++).getBytes();
                        KeyProtector keyProtector = new KeyProtector(password);
                        byte[] encryptedKey = ((PrivateKeyEntry)value).encryptedKey;
                        pfx.addPrivateKey((PrivateKey)keyProtector.recover(new EncryptedPrivateKeyInfo(encryptedKey)), alias, localKeyId);
                        Certificate[] certificateChain = ((PrivateKeyEntry)value).certificateChain;
                        if (certificateChain != null) {
                            for (int i = 0; i < certificateChain.length; ++i) {
                                pfx.addCertificate(certificateChain[i], alias, localKeyId);
                                localKeyId = String.valueOf(nextKeyId++).getBytes();
                            }
                        }
                    } else if (value instanceof ShroudedKeyEntry) {
                        byte[] localKeyId = String.valueOf(nextKeyId++).getBytes();
                        KeyProtector keyProtector = new KeyProtector(password);
                        byte[] encryptedKey = ((ShroudedKeyEntry)value).encryptedKey;
                        pfx.addPrivateKey((PrivateKey)keyProtector.recover(new EncryptedPrivateKeyInfo(encryptedKey)), null, localKeyId);
                        Certificate[] certificateChain = ((ShroudedKeyEntry)value).certificateChain;
                        if (certificateChain != null) {
                            for (int j = 0; j < certificateChain.length; ++j) {
                                pfx.addCertificate(certificateChain[j], null, localKeyId);
                                localKeyId = String.valueOf(nextKeyId++).getBytes();
                            }
                        }
                    } else if (value instanceof TrustedCertificateEntry) {
                        byte[] localKeyId = String.valueOf(nextKeyId++).getBytes();
                        pfx.addCertificate(((TrustedCertificateEntry)value).certificate, alias, localKeyId);
                    } else if (value instanceof CertificateOnlyEntry) {
                        byte[] localKeyId = String.valueOf(nextKeyId++).getBytes();
                        pfx.addCertificate(((CertificateOnlyEntry)value).certificate, null, localKeyId);
                    }
                }
                pfx.protect(PKCS12KeyStoreS.strings[6], password);
                pfx.encode(outputStream);
            } catch (Exception ex) {
                throw new IOException(PKCS12KeyStoreS.strings[7] + ex.getMessage());
            }
        }
    }

    @Override
    public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            String property = System.getProperty(PKCS12KeyStoreS.strings[8]);
            if (property.compareTo(PKCS12KeyStoreS.strings[11]) < 0) {
                try {
                    this.certificateFactory = CertificateFactory.getInstance(PKCS12KeyStoreS.strings[13], PKCS12KeyStoreS.strings[12]);
                } catch (NoSuchProviderException ex) {
                    this.certificateFactory = null;
                }
            }
        } catch (SecurityException ex) {
            this.certificateFactory = null;
        }
        synchronized (this.entries) {
            if (inputStream == null) {
                return;
            }
            if (password == null) {
                return;
            }
            byte[] array = inputStream.readAllBytes();
            PFX pfx = null;
            try {
                pfx = new PFX(array);
            } catch (IOException ex) {
                throw new IOException(PKCS12KeyStoreS.strings[9], ex);
            }
            if (!pfx.verifyMac(password)) {
                throw new IOException(PKCS12KeyStoreS.strings[14]);
            }
            String[] friendlyNames = null;
            try {
                friendlyNames = pfx.getFriendlyNames(password);
            } catch (Exception ex) {
                friendlyNames = null;
            }
            Vector<Certificate> namedCertificates = new Vector<Certificate>();
            Vector<PrivateKey> namedPrivateKeys = new Vector<PrivateKey>();
            Vector<EncryptedPrivateKeyInfo> namedShroudedKeys = new Vector<EncryptedPrivateKeyInfo>();
            Vector<Certificate> keyCertificates = new Vector<Certificate>();
            Certificate[] certificates = null;
            EncryptedPrivateKeyInfo[] shroudedKeys = null;
            PrivateKeyInfo[] privateKeys = null;
            try {
                certificates = pfx.getCertificates(password);
                privateKeys = pfx.getPrivateKeys(password);
                shroudedKeys = pfx.getShroudedKeys(password);
            } catch (Exception ex) {
                throw new IOException(PKCS12KeyStoreS.strings[10] + ex.getMessage());
            }
            if (friendlyNames != null) {
                try {
                    for (int i = 0; i < friendlyNames.length; ++i) {
                        PrivateKeyInfo[] privateKeysByFriendlyName = pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
                        EncryptedPrivateKeyInfo[] shroudedKeysByFriendlyName = pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
                        Certificate[] certificatesByFriendlyName = pfx.getCertificatesByFriendlyName(password, friendlyNames[i]);
                        if (certificatesByFriendlyName != null) {
                            for (int j = 0; j < certificatesByFriendlyName.length; ++j) {
                                namedCertificates.add(certificatesByFriendlyName[j]);
                            }
                        }
                        if (privateKeysByFriendlyName != null) {
                            for (int k = 0; k < privateKeysByFriendlyName.length; ++k) {
                                namedPrivateKeys.add(privateKeysByFriendlyName[k]);
                            }
                        }
                        if (shroudedKeysByFriendlyName != null) {
                            for (int l = 0; l < shroudedKeysByFriendlyName.length; ++l) {
                                namedShroudedKeys.add(shroudedKeysByFriendlyName[l]);
                            }
                        }
                        if (privateKeysByFriendlyName != null && privateKeysByFriendlyName.length != 0) {
                            Certificate[] chain = null;
                            PrivateKey keyCopy = this.copyPrivateKey(privateKeysByFriendlyName[0]);
                            chain = this.buildChain(keyCopy, certificates);
                            PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
                            if (chain != null) {
                                privateKeyEntry.certificateChain = chain.clone();
                                keyCertificates.add(privateKeyEntry.certificateChain[0]);
                            }
                            privateKeyEntry.encryptedKey = new KeyProtector(password).protect(privateKeysByFriendlyName[0]);
                            this.entries.put(friendlyNames[i].toLowerCase(), privateKeyEntry);
                        } else {
                            if (shroudedKeysByFriendlyName == null || shroudedKeysByFriendlyName.length == 0) {
                                if (certificatesByFriendlyName == null || certificatesByFriendlyName.length == 0) {
                                    continue;
                                }
                                TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
                                trustedCertificateEntry.certificate = certificatesByFriendlyName[certificatesByFriendlyName.length - 1];
                                this.entries.put(friendlyNames[i].toLowerCase(), trustedCertificateEntry);
                                continue;
                            }
                            PrivateKey decryptedKey = new PrivateKeyInfo(shroudedKeysByFriendlyName[0].decrypt(password));
                            PrivateKey keyCopy = this.copyPrivateKey(decryptedKey);
                            Certificate[] chain = this.buildChain(keyCopy, pfx.getCertificates(password));
                            PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
                            if (chain != null) {
                                privateKeyEntry.certificateChain = chain.clone();
                                keyCertificates.add(privateKeyEntry.certificateChain[0]);
                            }
                            privateKeyEntry.encryptedKey = new KeyProtector(password).protect(keyCopy);
                            this.entries.put(friendlyNames[i].toLowerCase(), privateKeyEntry);
                        }
                    }
                } catch (Exception ex) {
                    throw new IOException(PKCS12KeyStoreS.strings[10] + ex.getMessage());
                }
            }
            if (privateKeys != null && privateKeys.length != 0) {
                if (namedPrivateKeys.size() == 0) {
                    for (int j = 0; j < privateKeys.length; ++j) {
                        try {
                            Certificate[] chain = null;
                            PrivateKey privateKey = privateKeys[j];
                            PrivateKey keyCopy = this.copyPrivateKey(privateKey);
                            chain = this.buildChain(keyCopy, certificates);
                            ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                            if (chain != null) {
                                shroudedKeyEntry.certificateChain = chain.clone();
                                keyCertificates.add(shroudedKeyEntry.certificateChain[0]);
                                shroudedKeyEntry.encryptedKey = new KeyProtector(password).protect(privateKeys[j]);
                                String alias = ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString()
                                        + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString()
                                        + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
                                this.entries.put(alias.toLowerCase(), shroudedKeyEntry);
                            }
                        } catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                } else if (namedPrivateKeys.size() < privateKeys.length) {
                    Vector remainingKeys = new Vector();
                    for (int i = 0; i < privateKeys.length; ++i) {
                        remainingKeys.add(privateKeys[i]);
                    }
                    Enumeration<PrivateKey> namedKeys = namedPrivateKeys.elements();
                    while (namedKeys.hasMoreElements()) {
                        PrivateKey namedKey = namedKeys.nextElement();
                        for (int k = 0; k < remainingKeys.size(); ++k) {
                            if (this.bytesEqual(namedKey.getEncoded(), ((PrivateKey)remainingKeys.elementAt(k)).getEncoded())) {
                                remainingKeys.remove(k);
                                k = remainingKeys.size();
                            }
                        }
                    }
                    if (remainingKeys.size() != 0) {
                        for (int l = 0; l < remainingKeys.size(); ++l) {
                            try {
                                Certificate[] chain = null;
                                PrivateKey keyCopy = this.copyPrivateKey((PrivateKey)remainingKeys.elementAt(l));
                                chain = this.buildChain(keyCopy, certificates);
                                ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                                if (chain != null) {
                                    shroudedKeyEntry.certificateChain = chain.clone();
                                    keyCertificates.add(shroudedKeyEntry.certificateChain[0]);
                                    shroudedKeyEntry.encryptedKey = new KeyProtector(password).protect(keyCopy);
                                    String alias = ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString()
                                            + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString()
                                            + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
                                    this.entries.put(alias.toLowerCase(), shroudedKeyEntry);
                                }
                            } catch (Exception ex) {
                                throw new IOException(ex.getMessage());
                            }
                        }
                    }
                }
            }
            if (shroudedKeys != null && shroudedKeys.length != 0) {
                if (namedShroudedKeys.size() == 0) {
                    for (int j = 0; j < shroudedKeys.length; ++j) {
                        try {
                            Certificate[] chain = null;
                            PrivateKey decryptedKey = new PrivateKeyInfo(shroudedKeys[j].decrypt(password));
                            PrivateKey keyCopy = this.copyPrivateKey(decryptedKey);
                            chain = this.buildChain(keyCopy, certificates);
                            ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                            if (chain != null) {
                                shroudedKeyEntry.certificateChain = chain.clone();
                                keyCertificates.add(shroudedKeyEntry.certificateChain[0]);
                                shroudedKeyEntry.encryptedKey = new KeyProtector(password).protect(decryptedKey);
                                String alias = ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString()
                                        + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString()
                                        + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
                                this.entries.put(alias.toLowerCase(), shroudedKeyEntry);
                            }
                        } catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                } else if (namedShroudedKeys.size() < shroudedKeys.length) {
                    Vector remainingKeys = new Vector();
                    for (int l = 0; l < shroudedKeys.length; ++l) {
                        remainingKeys.add(shroudedKeys[l]);
                    }
                    Enumeration<EncryptedPrivateKeyInfo> namedKeys = namedShroudedKeys.elements();
                    while (namedKeys.hasMoreElements()) {
                        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = namedKeys.nextElement();
                        for (int k = 0; k < remainingKeys.size(); ++k) {
                            if (this.bytesEqual(encryptedPrivateKeyInfo.encode(), ((EncryptedPrivateKeyInfo)remainingKeys.elementAt(k)).encode())) {
                                remainingKeys.remove(k);
                                k = remainingKeys.size();
                            }
                        }
                    }
                    if (remainingKeys.size() != 0) {
                        for (int j = 0; j < remainingKeys.size(); ++j) {
                            try {
                                Certificate[] chain = null;
                                PrivateKey decryptedKey = new PrivateKeyInfo(((EncryptedPrivateKeyInfo)remainingKeys.elementAt(j)).decrypt(password));
                                PrivateKey keyCopy = this.copyPrivateKey(decryptedKey);
                                chain = this.buildChain(keyCopy, certificates);
                                ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                                if (chain != null) {
                                    shroudedKeyEntry.certificateChain = chain.clone();
                                    keyCertificates.add(shroudedKeyEntry.certificateChain[0]);
                                    shroudedKeyEntry.encryptedKey = new KeyProtector(password).protect(keyCopy);
                                    String alias = ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString()
                                            + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString()
                                            + ((X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
                                    this.entries.put(alias.toLowerCase(), shroudedKeyEntry);
                                }
                            } catch (Exception ex) {
                                throw new IOException(ex.getMessage());
                            }
                        }
                    }
                }
            }
            if (certificates == null || certificates.length == 0) {
                return;
            }
            if (namedCertificates.size() != 0 || keyCertificates.size() != 0) {
                if (namedCertificates.size() >= certificates.length) {
                    return;
                }
                Vector remainingCertificates = new Vector();
                for (int i = 0; i < certificates.length; ++i) {
                    remainingCertificates.add(certificates[i]);
                }
                Enumeration<Certificate> namedCerts = namedCertificates.elements();
                while (namedCerts.hasMoreElements()) {
                    Certificate certificate = namedCerts.nextElement();
                    for (int k = 0; k < remainingCertificates.size(); ++k) {
                        if (((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)remainingCertificates.elementAt(k)).getSerialNumber()) == 0 && this.bytesEqual(certificate.getEncoded(), ((X509Certificate)remainingCertificates.elementAt(k)).getEncoded())) {
                            remainingCertificates.remove(k);
                        }
                    }
                }
                if (keyCertificates.size() != 0) {
                    Enumeration<Certificate> keyCerts = keyCertificates.elements();
                    while (keyCerts.hasMoreElements()) {
                        Certificate certificate = keyCerts.nextElement();
                        for (int l = 0; l < remainingCertificates.size(); ++l) {
                            if (((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)remainingCertificates.elementAt(l)).getSerialNumber()) == 0 && this.bytesEqual(certificate.getEncoded(), ((X509Certificate)remainingCertificates.elementAt(l)).getEncoded())) {
                                remainingCertificates.remove(l);
                            }
                        }
                    }
                }
                if (remainingCertificates.size() != 0) {
                    for (int j = 0; j < remainingCertificates.size(); ++j) {
                        CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
                        certificateOnlyEntry.certificate = (Certificate)remainingCertificates.elementAt(j);
                        String alias = ((X509Certificate)certificateOnlyEntry.certificate).getSerialNumber().toString()
                                + ((X509Certificate)certificateOnlyEntry.certificate).getIssuerDN().toString();
                        this.entries.put(alias.toLowerCase(), certificateOnlyEntry);
                    }
                }
            } else {
                for (int j = 0; j < certificates.length; ++j) {
                    try {
                        CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
                        certificateOnlyEntry.certificate = certificates[j];
                        String alias = ((X509Certificate)certificateOnlyEntry.certificate).getSerialNumber().toString()
                                + ((X509Certificate)certificateOnlyEntry.certificate).getSubjectDN().toString()
                                + ((X509Certificate)certificateOnlyEntry.certificate).getIssuerDN().toString();
                        this.entries.put(alias.toLowerCase(), certificateOnlyEntry);
                    } catch (Exception ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
        }
    }

    private PrivateKey copyPrivateKey(final PrivateKey privateKey) throws Exception {
        KeyFactory factory = null;
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        factory = KeyFactory.getInstance(privateKey.getAlgorithm(), PKCS12KeyStoreS.strings[3]);
        return factory.generatePrivate(keySpec);
    }

    private boolean bytesEqual(final byte[] a, final byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    // Finds the certificate whose public key verifies a signature made with the private key,
    // then follows issuer links through the given certificates to build its chain.
    private Certificate[] buildChain(final PrivateKey privateKey, final Certificate[] certificates) throws Exception {
        Signature signature = null;
        boolean found = false;
        Certificate signingCertificate = null;
        final String algorithm = privateKey.getAlgorithm();
        for (int n = 0; !found && n < certificates.length; ++n) {
            if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.strings[16]) || algorithm.equalsIgnoreCase(PKCS12KeyStoreS.strings[20])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.strings[19], PKCS12KeyStoreS.strings[3]);
            }
            else if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.strings[18])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.strings[21], PKCS12KeyStoreS.strings[3]);
            }
            else if (algorithm.equalsIgnoreCase(PKCS12KeyStoreS.strings[15])) {
                signature = Signature.getInstance(PKCS12KeyStoreS.strings[17], PKCS12KeyStoreS.strings[3]);
            }
            try {
                signature.initSign(privateKey);
                signature.update(PKCS12KeyStoreS.challengeData);
                final byte[] sign = signature.sign();
                signature.initVerify(certificates[n].getPublicKey());
                signature.update(PKCS12KeyStoreS.challengeData);
                if (signature.verify(sign)) {
                    found = true;
                    signingCertificate = certificates[n];
                }
            } catch (Exception ex) {}
        }
        if (!found) {
            return null;
        }
        try {
            signingCertificate.verify(signingCertificate.getPublicKey());
            return new Certificate[] { signingCertificate };
        }
        catch (Exception ex) {
            boolean rootReached = false;
            int i = 0;
            Certificate[] chain = null;
            Certificate certificate = signingCertificate;
            final Vector<Certificate> chainList = new Vector<Certificate>();
            chainList.addElement(signingCertificate);
            Principal issuerDN = ((X509Certificate)certificate).getIssuerDN();
            while (!rootReached && i < certificates.length) {
                final Principal subjectDN = ((X509Certificate)certificates[i]).getSubjectDN();
                if (subjectDN.equals(issuerDN)) {
                    if (!chainList.isEmpty() && chainList.contains(certificates[i])) {
                        break;
                    }
                    chainList.addElement(certificates[i]);
                    issuerDN = ((X509Certificate)certificates[i]).getIssuerDN();
                    if (subjectDN.equals(issuerDN)) {
                        rootReached = true;
                    }
                    i = -1;
                }
                ++i;
            }
            chain = new Certificate[chainList.size()];
            for (int j = 0; j < chain.length; ++j) {
                chain[j] = chainList.elementAt(j);
            }
            chainList.removeAllElements();
            return chain;
        }
    }

    private boolean isChainValid(final Certificate[] chain) {
        for (int n = 0; n < chain.length - 1; ++n) {
            if (!((X509Certificate)chain[n]).getIssuerX500Principal().equals(((X509Certificate)chain[n + 1]).getSubjectX500Principal())) {
                return false;
            }
        }
        final HashSet hashSet = new HashSet(Arrays.asList(chain));
        return hashSet.size() == chain.length;
    }
    
    private static char[] toCharArrayXor(String inputString)
	{
		final char[] chars = inputString.toCharArray();
		if (chars.length < 2)
		{
			chars[0] ^= 99;
		}
		return chars;
	}

	private static String xorToString(final char[] chars)
	{
		final int length = chars.length;
		for (int i = 0; i < length; ++i)
		{
			chars[i] ^= ((i % 5 == 0) ? 'V' : ((i % 5 == 1) ? '+' : ((i % 5 == 2) ? '\u0007' : ((i % 5 == 3) ? 'm' : 'c'))));
		}
		return new String(chars).intern();
	}

	static
	{
		// decodes the string table in order
		strings = new String[22];
		String string = "";
		int num = -1;
		while (true)
		{
			final char[] charArrayXOR = toCharArrayXor(string);
			String string2 = xorToString(charArrayXOR);
			switch (num)
			{
				case 0 :
				{
					strings[1] = string2;
					num = 2;
					string = "";
					continue;
				}
				case 1 :
				{
					strings[2] = string2;
					num = 3;
					string = "";
					continue;
				}
				case 2 :
				{
					strings[3] = string2;
					num = 4;
					string = "";
					continue;
				}
				case 3 :
				{
					strings[4] = string2;
					num = 5;
					string = "";
					continue;
				}
				case 4 :
				{
					strings[5] = string2;
					num = 6;
					string = "";
					continue;
				}
				case 5 :
				{
					strings[6] = string2;
					num = 7;
					string = "";
					continue;
				}
				case 6 :
				{
					strings[7] = string2;
					num = 8;
					string = "";
					continue;
				}
				case 7 :
				{
					strings[8] = string2;
					num = 9;
					string = "";
					continue;
				}
				case 8 :
				{
					strings[9] = string2;
					num = 10;
					string = "";
					continue;
				}
				case 9 :
				{
					strings[10] = string2;
					num = 11;
					string = "";
					continue;
				}
				case 10 :
				{
					strings[11] = string2;
					num = 12;
					string = "";
					continue;
				}
				case 11 :
				{
					strings[12] = string2;
					num = 13;
					string = "";
					continue;
				}
				case 12 :
				{
					strings[13] = string2;
					num = 14;
					string = "";
					continue;
				}
				case 13 :
				{
					strings[14] = string2;
					num = 15;
					string = "";
					continue;
				}
				case 14 :
				{
					strings[15] = string2;
					num = 16;
					string = "";
					continue;
				}
				case 15 :
				{
					strings[16] = string2;
					num = 17;
					string = "";
					continue;
				}
				case 16 :
				{
					strings[17] = string2;
					num = 18;
					string = "";
					continue;
				}
				case 17 :
				{
					strings[18] = string2;
					num = 19;
					string = "";
					continue;
				}
				case 18 :
				{
					strings[19] = string2;
					num = 20;
					string = "";
					continue;
				}
				case 19 :
				{
					strings[20] = string2;
					num = 21;
					string = "";
					continue;
				}
				case 20 :
				{
					strings[21] = string2;
					break;
				}
				default :
				{
					strings[0] = string2;
					num = 1;
					string = "";
					continue;
				}
			}
			break;
		}
		creationDate = new Date(0L);
		final String challengeString = xorToString(toCharArrayXor(""));
		challengeData = challengeString.getBytes();
		certificateClass = null;
		final String className = xorToString(toCharArrayXor(""));
		try
		{
			certificateClass = Class.forName(className);
		}
		catch (Exception ex) {}
	}
}
