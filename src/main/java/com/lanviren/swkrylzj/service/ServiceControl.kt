package com.lanviren.swkrylzj.service

/**
 * The running VPN service as YunbaoServiceManager holds it (serviceControl); its callers cast it to
 * YunbaoVpnService for the calls they make.
 */
interface ServiceControl
