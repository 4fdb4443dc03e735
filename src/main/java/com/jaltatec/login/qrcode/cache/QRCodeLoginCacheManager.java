/*
 * Keeps one shared Ehcache cache that maps a QR code's uuid string to its login model. The static
 * initializer builds it once, so every caller in the process reads and writes the same entries. An
 * entry expires after ten minutes with no read or write. Callers that change a model put it back
 * under the same uuid. A read returns null once the entry has expired or was never stored.
 */
package com.jaltatec.login.qrcode.cache;

import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;

public final class QRCodeLoginCacheManager {
    private static CacheManager cacheManager;
    private static Cache<String, QRCodeLoginModel> loginModelCache;

    static {
        // Tiers are sized at up to 500 entries on heap, backed by 100 MB off-heap; the off-heap
        // tier needs values it can serialize, which QRCodeLoginModel is.
        ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder
                .heap(500).offheap(100, MemoryUnit.MB);

        CacheConfiguration<String, QRCodeLoginModel> cacheConfiguration = CacheConfigurationBuilder
                .newCacheConfigurationBuilder(String.class,
                        QRCodeLoginModel.class, resourcePoolsBuilder)
                .withExpiry(
                        Expirations.timeToIdleExpiration(Duration.of(10,
                                TimeUnit.MINUTES)))
                .build();

        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withCache("QRCodeLogin", cacheConfiguration).build();

        // The manager must be initialized before getCache, since the builder's build() without an
        // init flag returns an uninitialized manager.
        cacheManager.init();
        loginModelCache = cacheManager.getCache("QRCodeLogin", String.class,
                QRCodeLoginModel.class);
    }

    /**
     * 放入缓存
     *
     * @param uuid
     * @param qrCodeLoginModel
     */
    public static void cacheLoginModel(String uuid, QRCodeLoginModel qrCodeLoginModel) {
        // Putting under an existing uuid replaces the earlier model and restarts its ten-minute
        // idle window.
        loginModelCache.put(uuid, qrCodeLoginModel);
    }

    /**
     * 获取缓存
     */
    public static QRCodeLoginModel getLoginModel(String uuid) {
        // Returns null for an unknown or expired uuid; a successful read also counts as access and
        // restarts the idle window.
        return loginModelCache.get(uuid);
    }


    /**
     * Stores a fresh model, waits three seconds and reads it back; well inside the idle limit, so
     * it prints false because nothing set the confirm flag.
     */
    public  static void main(String[] args) throws InterruptedException {
        QRCodeLoginModel qrCodeLoginModel = new QRCodeLoginModel();
        String uuid = qrCodeLoginModel.getUUID();
        QRCodeLoginCacheManager.cacheLoginModel(uuid,qrCodeLoginModel);
        Thread.sleep(3000);
        qrCodeLoginModel = QRCodeLoginCacheManager.getLoginModel(uuid);
        if (qrCodeLoginModel == null) {
            System.out.println(uuid + "验证key已经过期！");
            return;
        }
        System.out.println("缓存值 = " + qrCodeLoginModel.isConfirmLoginSuccessful());
    }

}
