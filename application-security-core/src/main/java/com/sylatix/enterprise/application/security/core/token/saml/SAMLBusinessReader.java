/*
 * Loads a JSON list of SAML business models once, at construction, and picks the model that fits
 * an incoming token. The constructor reads the business.json bytes from the working directory, an
 * environment variable or the classpath, then binds them to SAMLBusinessModel objects. Lookup
 * first keeps every model with an identifier contained in the given model string. Only when
 * several survive does it compare each candidate's tenant and membership attribute names against
 * the names in the assertion's attribute statements.
 */
package com.sylatix.enterprise.application.security.core.token.saml;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
import com.sylatix.enterprise.application.security.core.exception.SAMLBusinessReaderException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import lombok.extern.slf4j.Slf4j;

import org.opensaml.saml.saml2.core.AttributeStatement;

@Slf4j
public class SAMLBusinessReader {

    /**
     * Parsed models in file order. The order decides ties, because both lookup steps return the
     * first hit.
     */
    private final List<SAMLBusinessModel> samlBusinesses;

    public SAMLBusinessReader() {
        try {
            var samlModel = "business.json";
            byte[] bytes = getBytes(samlModel);
            if (bytes == null) {
                log.error("Unable to load SAML business model file from file system or environment variable.");
                throw new SAMLBusinessReaderException(
                        "Unable to load SAML business model file from file system or environment variable.");
            }
            var businessModel = new String(bytes, StandardCharsets.UTF_8);
            // Property names in the JSON match the model's fields regardless of case, so "Tenant"
            // fills tenant.
            samlBusinesses = new ObjectMapper()
                    .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                    .readValue(businessModel, new TypeReference<>() {
                    });
        } catch (IOException e) {
            log.error("Failed to read SAML business model file", e);
            // Any read or parse failure aborts construction, so no instance exists without a
            // successfully read file.
            throw new SAMLBusinessReaderException(e);
        }
    }

    public SAMLBusinessModel getSAMLBusinessModel(final String model) {
        // With no attribute statements, an ambiguous match cannot be narrowed and falls back to
        // the first candidate.
        return getSAMLBusinessModel(model, Collections.emptyList());
    }

    public SAMLBusinessModel getSAMLBusinessModel(final String model,
                                                  List<AttributeStatement> attributeStatements) {
        log.debug("SAML Model: {}", model);
        List<SAMLBusinessModel> businessModels = new ArrayList<>();
        for (var samlBusiness : samlBusinesses) {
            for (var identifier : samlBusiness.getIdentifiers()) {
                // This is a substring test, not equality: identifier "abc" matches model
                // "urn:abc:1". A model is added once per matching identifier, so two hits on one
                // model make the list size 2 and send it to attribute matching.
                if (model.contains(identifier)) {
                    businessModels.add(samlBusiness);
                }
            }
        }
        if (businessModels.isEmpty()) {
            log.error("Unrecognized SAML business model: {}", model);
            // Null signals no match, and callers must check for it.
            return null;
        } else if (businessModels.size() == 1) {
            return businessModels.get(0);
        } else {
            // There are at least 2 business models matching this model.
            List<String> attributeNames = getAttributeNames(attributeStatements);
            return findMatchingBusinessModel(businessModels, attributeNames);
        }
    }

    private SAMLBusinessModel findMatchingBusinessModel(List<SAMLBusinessModel> businessModels,
                                                        List<String> attributeNames) {
        for (var businessModel : businessModels) {
            // Both names must appear exactly, as a case-sensitive list lookup, among the token's
            // attribute names.
            if (attributeNames.contains(businessModel.getTenant())
                    && attributeNames.contains(businessModel.getMembership())) {
                return businessModel;
            }
        }
        log.error("Failed to find a business model that matched the attribute names on the token. Returning the first "
                + "business model that matched the identifier.");
        return businessModels.get(0);
    }

    private List<String> getAttributeNames(List<AttributeStatement> attributeStatements) {
        List<String> attributeNames = new ArrayList<>();
        for (var attributeStatement : attributeStatements) {
            for (var attribute : attributeStatement.getAttributes()) {
                attributeNames.add(attribute.getName());
            }
        }
        return attributeNames;
    }

    /**
     * Sources are tried in a fixed order and the first one found wins: a file in the working
     * directory, then an environment variable of the same name holding Base64 text, then the
     * classpath.
     */
    private byte[] getBytes(String samlModel) throws IOException {
        var filesystemFile = new File(samlModel);
        if (filesystemFile.exists()) {
            return Files.readAllBytes(Paths.get(samlModel));
        }

        var encodedFile = System.getenv(samlModel);
        if (encodedFile != null) {
            // Decode the base 64 environment variable.
            return DatatypeConverter.parseBase64Binary(
                    new String(encodedFile.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        }

        try (var resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(samlModel)) {
            if (resourceAsStream != null) {
                return ByteStreams.toByteArray(resourceAsStream);
            }
        }

        // Reached only when all three sources are absent.
        throw new IOException("No file corresponding to '" + samlModel
                + "' was found on the classpath or filesystem or in environment variable.");
    }
}
