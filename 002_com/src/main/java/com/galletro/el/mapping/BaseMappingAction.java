package com.galletro.el.mapping;

import com.galletro.el.util.xml.XFormCacheRepository;
import com.galletro.el.util.xml.XFormUtil;

import java.util.Map;

/**
 * <code>BaseMappingAction</code> class.<br>
 * It provides utility methods used by different action instances.
 */
class BaseMappingAction {

    /**
     * Get an instance of XFormUtil from the mapping context.
     *
     * @param mapCtx The mapping context.
     * @return A XFormUtil.
     */
    XFormUtil getXFormUtil(MappingContext mapCtx) {
        XFormUtil xformUtil = null;

        // Without a context the XFormUtil gets neither a namespace map nor a cache repository.
        if (mapCtx != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> nsMap = (Map<String, String>)
                    mapCtx.getObject("NAMESPACE_MAP");
            // The cache repository is stored under its Class object as key, not a string.
            XFormCacheRepository cacheRepo = (XFormCacheRepository)
                    mapCtx.getObject(XFormCacheRepository.class);

            xformUtil = new XFormUtil(nsMap, cacheRepo);
        } else {
            xformUtil = new XFormUtil(null, null);
        }

        return xformUtil;
    }
}
