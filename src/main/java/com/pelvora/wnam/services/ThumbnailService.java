/*
 * Renders a web page to a PNG by running an external script and returns the image bytes. init
 * reads the script path and base render URL from application parameters once after injection.
 * getThumbnail(String) passes the URL and a temp file path to the script, waits for it to finish
 * and reads the file back. The PageContainer overload builds a preview URL from the base URL, page
 * id and page name. The script path field is shared mutable state: a failed executability check
 * replaces it with a fixed fallback, and the setter can also replace it.
 */
package com.pelvora.wnam.services;

import com.pelvora.wnam.documents.PageContainer;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.manager.AppParameterManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThumbnailService {

    private final Logger log    = LoggerFactory.getLogger(getClass());

    @Autowired
    private AppParameterManager env;

    private String renderScriptName;
    
    private String renderPageUrl;
    
    @PostConstruct
    public void init()
    {
        // No default is given here, so a missing render_script leaves renderScriptName null and
        // the File constructor in getThumbnail throws a NullPointerException.
        renderScriptName = env.getProperty("render_script");
        renderPageUrl = env.getProperty("render_url", "http://localhost:8080/wnam");
    }
    
    public String getRenderPageUrl()
    {
        return renderPageUrl;
    }
    
    public byte[] getThumbnail(String url) throws Exception
    {
        // The temp file is created before rendering so its absolute path can be given to the
        // script; the finally block removes it on every exit path, or schedules removal at JVM
        // exit if deletion fails.
        Path path = Files.createTempFile("wnam", ".png");
        File file = path.toFile();
        try
        {
            File workDir = (new File(renderScriptName)).getParentFile();
            File script = new File(renderScriptName);
            
            if (!script.canExecute())
            {
                // This overwrites the field, so later calls go straight to the fallback path
                // without checking the configured one again.
                renderScriptName = "c:/eclipse/workspace/wnam/phantomjs/render.bat";
                workDir = (new File(renderScriptName)).getParentFile();
            }
            
            script = new File(renderScriptName);
            // If neither the configured nor the fallback script is executable, a WnamException is
            // thrown before any process starts.
            if (!script.canExecute())
                throw new WnamException("Система генерации миниатюр phantomjs не настроена должным образом");
                
            // Clearing the environment starts the script with no inherited environment
            // variables. It runs in its own folder and gets the page URL and the output PNG path
            // as its two arguments.
            ProcessBuilder pb = new ProcessBuilder(renderScriptName, url, file.getAbsolutePath());
            pb.environment().clear();
            pb.directory(workDir);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            StringBuilder sb = new StringBuilder();
            String s;
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Output is drained before waitFor, because a script that fills the pipe buffer would
            // block and waitFor would never return.
            while ((s = in.readLine()) != null)
            {
                sb.append(s).append("\n");
            }
            in.close();
            int returnVal = process.waitFor();
            // On a non-zero exit, the combined stdout and stderr output goes into the exception message.
            if (returnVal != 0)
            {
                BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((s = err.readLine()) != null)
                {
                    sb.append(s).append("\n");
                }
                err.close();
                
                String error = "Не удалось сделать скриншот страницы "+ url+".\n" +
                			   sb.toString();
                log.error(error);
                throw new WnamException(error);
            }
            
            // Returns whatever the script wrote to the temp file; if it wrote nothing, the array
            // is empty.
            return Files.readAllBytes(path); 
        }
        finally
        {
            if (!file.delete()) {
                file.deleteOnExit();
            }
            
        }
    }

    public byte[] getThumbnail(PageContainer pageContainer) throws Exception
    {
        String url = getRenderPageUrl();
        if (url == null) {
            url = "http://localhost:8080/wnam";
        }
        return getThumbnail(url+"/preview/"+pageContainer.getId()+"/"+pageContainer.getPageName());
    }

    void setRenderScriptName(String renderScriptName) 
    {
        this.renderScriptName = renderScriptName;
    }
}
