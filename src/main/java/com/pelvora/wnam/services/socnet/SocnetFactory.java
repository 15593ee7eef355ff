/*
 * Maps a SocnetType to the Spring-injected service for that network, so callers such as the repost
 * checker get the right OAuth and API logic from one lookup.
 */
package com.pelvora.wnam.services.socnet;

import com.pelvora.wnam.documents.SocnetType;
import com.pelvora.wnam.services.socnet.esia.EsiaService;
import com.pelvora.wnam.services.socnet.facebook.FacebookService;
import com.pelvora.wnam.services.socnet.google.GoogleService;
import com.pelvora.wnam.services.socnet.instagram.InstagramService;
import com.pelvora.wnam.services.socnet.ok.OkService;
import com.pelvora.wnam.services.socnet.vk.VkService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SocnetFactory {

    /**
     * Each field holds one network's service bean, which Spring fills by field injection before
     * getSocnetService is used.
     */
    @Autowired
    private VkService vkService;

    @Autowired
    private OkService okService;

    @Autowired
    private FacebookService facebookService;

    @Autowired
    private InstagramService instagramService;

    @Autowired
    private EsiaService esiaService;

    @Autowired
    private GoogleService googleService;

    /**
     * Each case returns a shared singleton bean. A type with no case yields null, and a null
     * socnetType throws NullPointerException from the switch.
     */
    public SocnetService getSocnetService(SocnetType socnetType){
        switch(socnetType){
            case VK:
                return vkService;
            case OK:
                return okService;
            case FB:
                return facebookService;
            case ESIA:
                return esiaService;
            case INSTAGRAM:
                return  instagramService;
            case GOOGLE:
                return  googleService;
        }
        return null;
    }

}
