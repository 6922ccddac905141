/*
 * Accepts interaction records on three POST endpoints and stores each one through
 * InteractionsService. The endpoints differ only in the fixed account label they stamp on the
 * record before saving, so the label identifies which path received it.
 */
package com.welterex.controller;

import com.welterex.tsa.entity.TInteractions;
import com.welterex.tsa.service.InteractionsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("interactions")
public class InteractionsController {
  private static final Logger log = LoggerFactory.getLogger(InteractionsController.class);

  private final InteractionsService interactionsService;

 public InteractionsController(InteractionsService interactionsService) {
  this.interactionsService=interactionsService;
 }

  @PostMapping("/save")
  public Mono<Void> generalUnknowReport(@RequestBody TInteractions body){
  
   log.info("Saving interaction {}",body); 
   // Overwrites any account value sent by the client, so the stored label depends only on the path
   // that was called.
   body.setAccount("unknow");
   // The returned Mono completes when the service finishes saving, and the response is sent with
   // no body.
   return interactionsService.saveInteractions(body);
  }

  @PostMapping("/save/marcimex")
  public Mono<Void> marcimexReport(@RequestBody TInteractions body){
  
   log.info("Saving interaction {}",body); 
   body.setAccount("marcimex");
   return interactionsService.saveInteractions(body);
  }

  @PostMapping("/save/motopower")
  public Mono<Void> motopowerReport(@RequestBody TInteractions body){
  
   log.info("Saving interaction {}",body); 
   body.setAccount("motopower");
   return interactionsService.saveInteractions(body);
  }




}
