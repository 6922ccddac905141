package com.welterex.tsa.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateMessage {        
    private static final Logger log = LoggerFactory.getLogger(TemplateMessage.class);

    private static String titleReplyMessages = "↩️ Mensaje Respondido";

    public static String replyMessage = "**"+titleReplyMessages+"**\n\n"+
        "*{MENSAJE_ORIGINAL}*\n\n{RESPUESTA}";    

    public static String replyMessageWithImage = "**"+titleReplyMessages+"**\n\n"+
        "*{MENSAJE_ORIGINAL}*\n" +
        "> ![{archivo}]({FILE_URL})\n\n" +        
        "{RESPUESTA}";

    public static String replyMessageAtt = "**"+titleReplyMessages+"**\n\n"+
        "*{MENSAJE_ORIGINAL}*\n" +
        " > 🔗 "+"[archivo respondido]"+"({FILE_URL})\n\n"+
        "{RESPUESTA}";


    /**
     * originalMessage must be non-null, because startsWith throws otherwise.
     */
    public static String messageBuilded(String originalMessage, String responseMessage){
        log.info("originalMessage: {}", originalMessage);

        // Si el mensaje empieza con http: se reemplaza http: por https:
        originalMessage = originalMessage.startsWith("http:")? originalMessage.replace("http:", "https:"): originalMessage;

        // Expresión regular para detectar URLs en el mensaje
        String regex = "https?:\\/\\/[^\\s]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(originalMessage);
        boolean hasAttachment = matcher.find();
        
        if(hasAttachment){
            // The link is the matched URL. An original that is only that URL is blanked, which
            // leaves only the link and the reply; any other text stays quoted above the link.
            String fileUrl = matcher.group();
            String quotedOriginal = fileUrl.equals(originalMessage) ? "" : formatAsQuote(originalMessage);
            if(isImage(fileUrl)){
                return replyMessageWithImage
                    .replace("{FILE_URL}", fileUrl)
                    .replace("{RESPUESTA}", responseMessage)
                    .replace("*{MENSAJE_ORIGINAL}*", quotedOriginal);
            }
            else
                return replyMessageAtt
                    .replace("{FILE_URL}", fileUrl)
                    .replace("{RESPUESTA}", responseMessage)
                    .replace("*{MENSAJE_ORIGINAL}*", quotedOriginal);
        }

        String formattedOriginalMessage = formatAsQuote(originalMessage);
        log.info("formattedOriginalMessage: {}", formattedOriginalMessage);

        // Messages without a URL keep their text, quoted, above the reply.
        return replyMessage                
                .replace("*{MENSAJE_ORIGINAL}*", formattedOriginalMessage)
                .replace("{RESPUESTA}", responseMessage);
    }


    public static String formatAsQuote(String text) {        
        // Prefixes every line so the whole text stays one Markdown quote: "a\nb" becomes "> a\n>
        // b".
        return "> " + text.replace("\n", "\n> ");
    }

    public static boolean isImage(String fileUrl){
        // Lista de extensiones de imagen
        String[] imageExtensions = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".svg", ".webp"};
                
        // Verificar si la URL termina con alguna de las extensiones de imagen
        for (String ext : imageExtensions) {
            // This is only a case-insensitive suffix check: "x.PNG" matches but "x.png?v=1" does
            // not.
            if (fileUrl.toLowerCase().endsWith(ext))
                return true;
        }

        return false;
    }
}
