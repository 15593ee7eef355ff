package com.pelvora.wnam.manager.licenses;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Плановое обновление информации по лицензированию
 */
@Component
@DependsOn(value = {"statisticService"})
public class LicenseChecker {

    @Autowired
    private LicenseManager licenseManager;

    /**
     * Раз в 1 час [мс], первый запуск через 10 с
     */
    @Scheduled(initialDelay = 10000L, fixedDelay=3600000L)
    public void checkForLicensing() {
        licenseManager.checkForLicensing();
    }
}
