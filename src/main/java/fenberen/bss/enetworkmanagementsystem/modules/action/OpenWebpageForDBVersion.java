/*
 * Builds a URL by putting the managed object's database version, cut to its first two
 * dot-separated parts, in place of a placeholder. Properties are loaded once through the
 * ModuleService as rows of type, name and value, then searched for a dbParam/version row, or for a
 * pluginError row when no version is found.
 */
package fenberen.bss.enetworkmanagementsystem.modules.action;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.service.ModuleService;

import java.util.Collection;

import org.apache.log4j.Logger;

public class OpenWebpageForDBVersion {
    private static final Logger logger = Logger.getLogger(OpenWebpageForDBVersion.class);
    private ModuleService moduleService;

    public OpenWebpageForDBVersion(ModuleService moduleService) {
        this.moduleService = moduleService;
    }

    public String openWebpageForDBVersion(String url, String regExHandler, ManagedObjectDTO mo) {

        // Both lookups below scan this same collection and cast each element to an Object[] row.
        Collection<Object> properties = moduleService.loadManagedObjectPropertiesData(mo.getDeviceSubtype(), mo);

        String value = getPropertyValue(properties, "dbParam", "version");
        if (value != null) {
            int index = 0;
            // Each pass moves index just past the next dot; if a dot is missing indexOf returns -1
            // and index falls back to 0, and the whole value is kept.
            for (int i = 0; i < 2; i++) {
                index = value.indexOf(".", index) + 1;
            }
            // Example: "12.3.4" leaves index at 5, so the cut falls at 4 and gives "12.3"; "12.3"
            // and "12" leave index at 0 and are kept whole.
            value = value.substring(0, index > 0 ? index - 1 : value.length());
            // String.replace swaps every literal occurrence of regExHandler; it is not treated as
            // a regular expression.
            String result = url.replace(regExHandler, value);
            logger.debug("Opening webpage: " + result);
            return result;
        } else {
            // With no version, a pluginError row's name and value become the message; otherwise a
            // fixed message is used.
            final String errorMessage = getPropertyNameAndValue(properties, "pluginError");
            if (errorMessage != null && !errorMessage.isEmpty()) {
                throw new RuntimeException(errorMessage);
            } else {
                throw new RuntimeException("Cannot obtain PostgreSQL version.");
            }
        }
    }

    /**
     * Returns the value of the first row matching both type and name, or null when none does.
     */
    private String getPropertyValue(Collection<Object> properties, final String propType, final String propName) {
        for (Object obj : properties) {
            Object[] objTab = (Object[]) obj;
            String type = (String) objTab[0];
            String name = (String) objTab[1];
            String value = (String) objTab[2];
            if (type.equals(propType) && name.equals(propName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Matches on type alone and joins the first match's name and value with a space, e.g. "x" and
     * "y" give "x y".
     */
    private String getPropertyNameAndValue(Collection<Object> properties, final String propType) {
        for (Object obj : properties) {
            Object[] objTab = (Object[]) obj;
            String type = (String) objTab[0];
            String name = (String) objTab[1];
            String value = (String) objTab[2];
            if (type.equals(propType)) {
                return name + " " + value;
            }
        }
        return null;
    }
}
