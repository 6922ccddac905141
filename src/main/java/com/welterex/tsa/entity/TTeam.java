package com.welterex.tsa.entity;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A client callback and the TSA team, inbox and account its messages go to.
 */
@Data
@Table("t_team")
public class TTeam {

    @Id
    private Long id;
    private Long teamId;
    private String callback;
    private String inboxId;
    private String accountId;
    private String callbackUrl;
}
