package com.sylatix.enterprise.secure.request.core.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@Data
@ConfigurationProperties(prefix = "application.frameworks.cache")
public class CacheProperties {
    private long defaultSize = 1000;
    /**
     * This takes defaultSize's value, so defaultSize must stay declared above it.
     */
    private long size = defaultSize;
    private boolean enabled = Boolean.TRUE;

    
    /**
     * Ensures the cache size is the min default size if it was configured too low
     * @return the cache size
     */
    public long getSize() {
        // The stored value stays as set and only reads clamp it, so 200 or 0 reads back as 1000.
        return getCacheSize(size);
    }

    private long getCacheSize(long value) {
        if (value < this.defaultSize) {
            value = this.defaultSize;
        }
        
        return value;
    }
}
