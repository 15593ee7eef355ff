/*
 * Holds a list of EsiaContact with a size field that is not derived from the list, and finds a
 * contact by its type code.
 */
package com.pelvora.wnam.services.socnet.esia;

import java.util.ArrayList;
import java.util.List;

public class EsiaContacts {
    private int size;
    private List<EsiaContact> elements = new ArrayList<>();

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<EsiaContact> getElements() {
        return elements;
    }

    public void setElements(List<EsiaContact> elements) {
        this.elements = elements;
    }

    /**
     * Найти контакт по типу
     * @param type тип контакта
     * @return EsiaContact
     */
    public EsiaContact findByType(String type) {
        // Returns the first match in list order, or null when the list is null or nothing matches.
        // type must not be null when the list has elements, since type.equals is called.
        if (elements != null) {
            for (EsiaContact ec : elements) {
                if (type.equals(ec.getType()))
                    return ec;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "EsiaContacts{" +
                "size=" + size +
                ", elements=" + elements +
                '}';
    }
}
